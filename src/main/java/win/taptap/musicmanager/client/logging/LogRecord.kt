/*
 * Serializable single log entry; only detail is nullable and defaults to null, so every other
 * property must be supplied.
 */
package win.taptap.musicmanager.client.logging

import kotlinx.serialization.Serializable

@Serializable
data class LogRecord(
    val id: Long,
    val timestamp: Long,
    val level: String,
    val tag: String,
    val message: String,
    val detail: String? = null,
    val sessionId: String,
)
