package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.User

/** The saved sign-in: which server, its token and the account. */
@Serializable
data class SessionState(
    val serverUrl: String,
    val token: String,
    val user: User,
)
