/*
 * Serializable client log record; level, tag and message are required when decoding, while
 * timestamp defaults to 0 and detail and sessionId to null.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientLogEntry(
    val timestamp: Long = 0L,
    val level: String,
    val tag: String,
    val message: String,
    val detail: String? = null,
    val sessionId: String? = null,
)
