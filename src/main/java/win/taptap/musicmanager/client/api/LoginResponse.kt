package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** Reply to a sign-in: the bearer token for later calls and the account it belongs to. */
@Serializable
data class LoginResponse(
    val token: String,
    val user: User,
)
