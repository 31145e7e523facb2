/*
 * Serializable collection of log records; every property has a default, so an empty instance has
 * no entries, null owner and nextId 1.
 */
package win.taptap.musicmanager.client.logging

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredLogs(
    val nextId: Long = 1,
    val owner: String? = null,
    val entries: List<LogRecord> = emptyList(),
)
