package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/** The body of an error reply. */
@Serializable
internal data class ApiError(
    val code: String = "error",
    val message: String = "",
    val requestId: String? = null,
)
