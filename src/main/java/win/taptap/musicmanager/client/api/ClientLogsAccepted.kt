/*
 * Serializable wrapper for one Int count, accepted, which decoding requires because it has no
 * default.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientLogsAccepted(
    val accepted: Int,
)
