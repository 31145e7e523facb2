/*
 * Holds one recommended track for kotlinx serialization: external identity, metadata, state,
 * optional linked song, download status and error, and seen times and play count.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without externalId, title, artist or state, since they have no defaults; any
 * other property left out of the input takes its default value.
 */
@Serializable
data class Recommendation(
    val source: String = "youtube",
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val thumbnail: String? = null,
    val state: String,
    val song: Song? = null,
    val download: DownloadStatus? = null,
    val error: String? = null,
    val firstSeen: String = "",
    val lastSeen: String = "",
    val playCount: Int = 0
)
