package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

/** Where playback stood, so the next start can resume it. */
@Serializable
data class PlaybackSnapshot(
    val current: Song? = null,
    val queue: List<Song> = emptyList(),
    val history: List<Song> = emptyList(),
    val positionSeconds: Double = 0.0,
    val session: Session? = null,
)
