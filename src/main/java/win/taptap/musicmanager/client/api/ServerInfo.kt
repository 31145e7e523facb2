package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * 服务端实例信息；缺失字段反序列化时取默认值。
 */
@Serializable
data class ServerInfo(
    val defaultSource: String = "deezer",
    val deezerQuality: Int = 0,
    val loudnessEnabled: Boolean = false,
    val loudnessTargetLufs: Double = -16.0,
    val clientLogRetentionDays: Int = 14,
)
