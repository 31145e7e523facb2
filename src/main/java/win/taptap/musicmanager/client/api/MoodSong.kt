package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** One song of a mood. */
@Serializable
data class MoodSong(
    val song: Song,
    val addedAt: String = "",
)
