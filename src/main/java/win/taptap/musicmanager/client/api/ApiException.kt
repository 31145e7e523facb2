/*
 * Unchecked exception carrying a numeric status, an error code, its message and an optional
 * request id.
 */
package win.taptap.musicmanager.client.api

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val requestId: String? = null,
) : RuntimeException(message)
