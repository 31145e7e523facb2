package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** A listening session: the radio queue the server built for one mood. */
@Serializable
data class Session(
    val id: String,
    val moodId: String,
    val songs: List<Song> = emptyList(),
)
