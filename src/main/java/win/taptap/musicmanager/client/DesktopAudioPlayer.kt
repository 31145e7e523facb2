/*
 * Plays a queue of tracks through JavaSound, one track at a time. The queue methods edit the track
 * list and the current index. playIndex, the skip methods and seekTo all go through start, which
 * stops earlier playback, opens a local file or a remote URL, converts the decoded audio to 16-bit
 * PCM, skips to the start offset and launches a daemon worker that copies PCM to a SourceDataLine.
 * The worker and callers share volatile flags and a byte counter: pause parks the worker on lock,
 * stop wakes it and closes the streams, and positionSeconds turns bytes written into seconds.
 */
package win.taptap.musicmanager.client

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import win.taptap.musicmanager.client.playback.AudioPlayer
import win.taptap.musicmanager.client.playback.PlaybackTrack

/**
 * Desktop playback over JavaSound.
 *
 * The source is decoded to PCM and written to the line on one worker thread; seeking
 * closes the current stream and reopens it at the target second.
 */
class DesktopAudioPlayer : AudioPlayer {
    /**
     * Monitor the worker waits on while paused; resume and stop call notifyAll on it to wake the
     * worker.
     */
    private val lock = Object()

    private var tracks: List<PlaybackTrack> = emptyList()
    private var index = 0
    private var currentTrack: PlaybackTrack? = null
    /**
     * Clamped to 0..4 in playIndex, so at most about +12 dB of boost reaches the line.
     */
    private var gain = 1.0f // linear, derived from PlaybackTrack.gainDb

    private var input: InputStream? = null
    private var stream: AudioInputStream? = null
    private var line: SourceDataLine? = null
    private var worker: Thread? = null
    @Volatile private var paused = false
    @Volatile private var stopped = false
    @Volatile private var finished = false
    /**
     * Despite the name, this counts PCM bytes written to the line; positionSeconds divides it by
     * frameSize to get frames.
     */
    @Volatile private var framesRead = 0L
    /**
     * Second offset the current stream started at, so position = baseSeconds + time played since
     * start.
     */
    @Volatile private var baseSeconds = 0.0
    /**
     * Fallback values used when the PCM format reports a non-positive frame size or rate.
     */
    private var frameSize = 4
    private var frameRate = 44100f

    private var duration: Double = 0.0

    override val canSeek = true

    override fun setQueue(tracks: List<PlaybackTrack>, startIndex: Int, startAtSeconds: Double) {
        // An empty list is ignored, and the previous queue and playback are left as they were.
        if (tracks.isEmpty()) return
        this.tracks = tracks
        index = startIndex.coerceIn(tracks.indices)
        playIndex(index, startAtSeconds)
    }

    override fun appendToQueue(tracks: List<PlaybackTrack>) {
        // Builds a new list and leaves the current index and playback untouched.
        this.tracks = this.tracks + tracks
    }

    override fun moveInQueue(fromIndex: Int, toIndex: Int) {
        if (fromIndex !in tracks.indices || toIndex !in tracks.indices || fromIndex == toIndex) return
        val next = tracks.toMutableList()
        next.add(toIndex, next.removeAt(fromIndex))
        tracks = next
        // Keeps index on the same track: with index 2, moving 0 to 3 shifts it to 1, and moving 4
        // to 1 shifts it to 3.
        index = when {
            fromIndex == index -> toIndex
            fromIndex < index && toIndex >= index -> index - 1
            fromIndex > index && toIndex <= index -> index + 1
            else -> index
        }
    }

    override fun removeAt(index: Int) {
        if (index !in tracks.indices) return
        tracks = tracks.filterIndexed { i, _ -> i != index }
        // Removing the current entry leaves index unchanged, so it now names the track that
        // followed; playback is not restarted.
        if (index < this.index) this.index = (this.index - 1).coerceAtLeast(0)
    }

    override fun playIndex(index: Int, startAtSeconds: Double) {
        val track = tracks.getOrNull(index) ?: return
        this.index = index
        currentTrack = track
        // Converts dB to a linear factor, for example -6 dB gives about 0.501. A missing gainDb
        // means unity.
        gain = track.gainDb?.let { db -> 10.0.pow(db / 20.0).toFloat().coerceIn(0f, 4f) } ?: 1f
        start(track, startAtSeconds)
    }

    override fun skipToNext() {
        // Past the last track, playback is marked finished and stopped instead of wrapping around.
        if (index + 1 < tracks.size) playIndex(index + 1) else {
            finished = true
            stop()
        }
    }

    override fun skipToPrevious(restartAfterSeconds: Double) {
        when {
            // Restarts the current track when past the threshold or already on the first track;
            // otherwise it steps back one.
            positionSeconds() > restartAfterSeconds -> seekTo(0.0)
            index == 0 -> seekTo(0.0)
            else -> playIndex(index - 1)
        }
    }

    override fun currentIndex() = index
    override fun queueSize() = tracks.size

    private fun start(track: PlaybackTrack, startAtSeconds: Double) {
        // Any previous worker and line are torn down first, so only one worker writes at a time.
        stop()
        finished = false
        paused = false
        stopped = false
        framesRead = 0L
        baseSeconds = startAtSeconds.coerceAtLeast(0.0)
        duration = track.song.duration.toDouble()

        val src = track.source
        val isLocal = track.local
        // Remote sources are asked to start at the offset through the timeOffset parameter.
        val applyTimeOffset = !isLocal && startAtSeconds > 0.0
        // For 12.75 s on a remote source this requests timeOffset=12.
        val requestSrc = if (applyTimeOffset) withTimeOffset(src, startAtSeconds) else src
        val raw: InputStream = if (isLocal) {
            FileInputStream(File(requestSrc))
        } else {
            URI(requestSrc).toURL().openConnection().apply {
                // The connection waits up to 15 s to connect and up to 30 s for each read.
                connectTimeout = 15_000
                readTimeout = 30_000
            }.getInputStream()
        }
        val buffered = BufferedInputStream(raw, 128 * 1024)
        input = buffered

        val decoded = AudioSystem.getAudioInputStream(buffered)
        val pcm = decodeToPcm(decoded)
        stream = pcm

        frameSize = pcm.format.frameSize.takeIf { it > 0 } ?: 4
        frameRate = pcm.format.frameRate.takeIf { it > 0f } ?: 44100f

        // Local files are skipped to the full offset; remote streams already start at the
        // whole-second timeOffset, so only the fractional part is left to skip.
        val streamSkip = if (isLocal) startAtSeconds else startAtSeconds - floor(startAtSeconds)
        if (streamSkip > 0.0) skipPcm(pcm, streamSkip)

        val info = DataLine.Info(SourceDataLine::class.java, pcm.format)
        val dataLine = AudioSystem.getLine(info) as SourceDataLine
        dataLine.open(pcm.format)
        applyGain(dataLine)
        dataLine.start()
        line = dataLine

        // Daemon thread, so it does not keep the JVM alive. It owns closing the line and streams
        // it was given.
        worker = thread(name = "audiomanager-player", isDaemon = true) {
            val buf = ByteArray(16 * 1024)
            try {
                while (!stopped) {
                    synchronized(lock) {
                        // Loops to guard against spurious wakeups; stop sets stopped and notifies
                        // so a paused worker exits.
                        while (paused && !stopped) lock.wait()
                    }
                    if (stopped) break
                    val n = pcm.read(buf)
                    // End of stream: finished lets isPlaying and isFinished report completion.
                    if (n < 0) {
                        finished = true
                        break
                    }
                    dataLine.write(buf, 0, n)
                    framesRead += n
                }
                // Lets buffered audio play out before the line is closed on normal completion.
                dataLine.drain()
            } catch (_: Throwable) {
                // stream closed during a seek or stop — ignore
            }
            runCatching { dataLine.close() }
            runCatching { pcm.close() }
            runCatching { buffered.close() }
        }
    }

    private fun applyGain(dataLine: SourceDataLine) {
        val control = runCatching {
            dataLine.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
        }.getOrNull() ?: return
        // Inverse of the dB conversion; the 0.0001 floor caps silence at -80 dB instead of
        // log10(0).
        val db = 20.0 * log10(gain.coerceAtLeast(0.0001f).toDouble())
        // Clamped to the range the line's control accepts; lines without MASTER_GAIN play at the
        // default level.
        control.value = db.coerceIn(control.minimum.toDouble(), control.maximum.toDouble()).toFloat()
    }

    private fun skipPcm(pcm: AudioInputStream, seconds: Double) {
        // Converts seconds to bytes: 0.75 s at 44100 Hz with 4-byte frames is 132300 bytes.
        var toSkip = (seconds * frameRate * frameSize).toLong().coerceAtLeast(0L)
        val buf = ByteArray(16 * 1024)
        while (toSkip > 0 && !stopped) {
            val skipped = runCatching { pcm.skip(toSkip) }.getOrDefault(0L)
            if (skipped > 0) {
                toSkip -= skipped
                continue
            }
            // Falls back to reading and discarding when skip makes no progress; end of stream or
            // an error ends skipping.
            val n = runCatching { pcm.read(buf, 0, minOf(buf.size.toLong(), toSkip).toInt()) }.getOrDefault(-1)
            if (n <= 0) break
            toSkip -= n
        }
    }

    /**
     * Only sets the flag; the worker checks it before each read, so at most one in-flight buffer
     * still plays.
     */
    override fun pause() { paused = true }
    override fun resume() {
        synchronized(lock) {
            paused = false
            lock.notifyAll()
        }
    }

    override fun stop() {
        stopped = true
        paused = false
        // Wakes a worker parked in pause so it can see stopped and exit.
        synchronized(lock) { lock.notifyAll() }
        // Stopping and flushing the line releases a worker blocked in write.
        runCatching { line?.stop() }
        runCatching { line?.flush() }
        worker?.interrupt()
        // Wait briefly for the worker thread to exit before closing its streams.
        runCatching { worker?.join(400) }
        runCatching { stream?.close() }
        runCatching { input?.close() }
        line = null
        stream = null
        input = null
        worker = null
    }

    /**
     * True only while a worker thread is alive and playback is neither paused nor finished.
     */
    override val isPlaying: Boolean
        get() = !paused && !finished && worker?.isAlive == true

    override val isFinished: Boolean get() = finished

    override fun positionSeconds(): Double =
        (baseSeconds + framesRead.toDouble() / frameSize / frameRate).coerceIn(
            0.0,
            if (duration > 0) duration else Double.MAX_VALUE,
        )

    override fun durationSeconds(): Double = duration

    override fun seekTo(seconds: Double) {
        val track = currentTrack ?: return
        val wasPaused = paused
        start(track, seconds.coerceAtLeast(0.0))
        // start clears paused, so a paused player is paused again after reopening at the new
        // offset.
        if (wasPaused) pause()
    }

    override fun release() {
        stop()
        tracks = emptyList()
    }

    /**
     * Signed 16-bit little-endian PCM of what JavaSound decoded (MP3 through mp3spi). mp3spi's
     * decoded stream skips encoded bytes, so the stream handed back skips by reading PCM instead.
     */
    private fun decodeToPcm(decoded: AudioInputStream): AudioInputStream {
        val format = decoded.format
        // Already 16-bit signed little-endian PCM, so the decoded stream is returned as is.
        if (format.encoding == AudioFormat.Encoding.PCM_SIGNED && format.sampleSizeInBits == 16 && !format.isBigEndian) return decoded
        val channels = format.channels.takeIf { it > 0 } ?: 2
        val rate = format.sampleRate.takeIf { it > 0f } ?: 44100f
        val pcm = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false)
        val converted = AudioSystem.getAudioInputStream(pcm, decoded)
        val reading = object : InputStream() {
            override fun read() = converted.read()
            override fun read(b: ByteArray, off: Int, len: Int) = converted.read(b, off, len)
            override fun close() = converted.close()
        }
        // Wrapped with an unspecified frame length, since the converted length is not known in
        // advance.
        return AudioInputStream(reading, pcm, AudioSystem.NOT_SPECIFIED.toLong())
    }

    /**
     * Set or append the HTTP `timeOffset` parameter. Stripping any existing one first so
     * a later seek never leaves two conflicting offsets.
     */
    private fun withTimeOffset(src: String, seconds: Double): String {
        val stripped = src.replace(Regex("[?&]timeOffset=\\d+"), "")
        // Adds the parameter with & if a query string remains, otherwise with ?.
        val sep = if ('?' in stripped) "&" else "?"
        return "$stripped${sep}timeOffset=${seconds.toInt()}"
    }
}
