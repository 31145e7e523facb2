package win.taptap.musicmanager.client.playback

/**
 * Slim media-playback interface.
 */
interface AudioPlayer {
    /**
     * startAtSeconds defaults to 0.0, so playback starts at the track's beginning unless a
     * position is given.
     */
    fun setQueue(tracks: List<PlaybackTrack>, startIndex: Int, startAtSeconds: Double = 0.0)
    /** Append tracks to the end of the queue. */
    fun appendToQueue(tracks: List<PlaybackTrack>)
    /** Move a queue entry from [fromIndex] to [toIndex]. */
    fun moveInQueue(fromIndex: Int, toIndex: Int)
    /** Remove the queue entry at [index]. */
    fun removeAt(index: Int)
    fun playIndex(index: Int, startAtSeconds: Double = 0.0)
    fun skipToNext()
    /**
     * Omitting restartAfterSeconds passes a 2.0-second threshold to the implementation.
     */
    fun skipToPrevious(restartAfterSeconds: Double = 2.0)
    fun currentIndex(): Int
    fun queueSize(): Int

    fun pause()
    fun resume()
    fun stop()
    val isPlaying: Boolean
    /** True when the current track has played to its end. */
    val isFinished: Boolean
    fun positionSeconds(): Double
    fun durationSeconds(): Double

    /**
     * Check canSeek before seekTo; the interface gives no fallback when seeking is unsupported.
     */
    val canSeek: Boolean
    fun seekTo(seconds: Double)

    /** Set the overlap window between consecutive tracks. */
    fun setCrossfadeSeconds(seconds: Int) {}

    /** Whether this client performs its own crossfade. */
    val supportsCrossfade: Boolean get() = false

    /**
     * Pause playback after [seconds].
     * @return true if the client handles the sleep timer itself.
     */
    fun scheduleSleepTimer(seconds: Long?): Boolean = false

    fun release()
}
