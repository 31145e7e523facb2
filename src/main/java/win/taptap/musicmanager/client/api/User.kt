package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** The signed-in account, as the server names it. */
@Serializable
data class User(
    val id: String,
    val name: String,
)
