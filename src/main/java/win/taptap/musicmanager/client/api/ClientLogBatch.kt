/*
 * Serializable batch that sends log entries under one device id, platform and app version, none of
 * them optional.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientLogBatch(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    val entries: List<ClientLogEntry>,
)
