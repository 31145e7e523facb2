package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** Reply to adding a song: added at once, or downloading first; neither means it was there. */
@Serializable
data class AddSongResponse(
    val detail: MoodDetail,
    val added: Boolean = false,
    val downloading: Boolean = false,
)
