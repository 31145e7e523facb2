package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Information about the server instance; fields missing when decoding take their defaults.
 */
@Serializable
data class ServerInfo(
    val defaultSource: String = "deezer",
    val deezerQuality: Int = 0,
    val loudnessEnabled: Boolean = false,
    val loudnessTargetLufs: Double = -16.0,
    val clientLogRetentionDays: Int = 14,
)
