package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.store.downloadKey

/**
 * One search hit. songId is set when the server's library already holds the song; inMood when the
 * search target mood has it.
 */
@Serializable
data class SearchResult(
    val source: String,
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int? = null,
    val thumbnail: String? = null,
    val songId: String? = null,
    val inMood: Boolean = false,
    val downloaded: Boolean = false,
) {
    val key: String get() = downloadKey(source, externalId)
}
