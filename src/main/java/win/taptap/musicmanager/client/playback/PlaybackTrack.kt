package win.taptap.musicmanager.client.playback

import win.taptap.musicmanager.client.api.Song

/**
 * Generated equals compares artworkBytes by array identity, not content, as ByteArray does.
 */
data class PlaybackTrack(
    val song: Song,
    val source: String,
    val local: Boolean,
    // Artwork URI for platform media-session UIs.
    val artworkUri: String? = null,
    // Raw artwork image bytes, for platforms that need the image itself.
    val artworkBytes: ByteArray? = null,
    // Track gain in dB, if known.
    val gainDb: Double? = null,
)
