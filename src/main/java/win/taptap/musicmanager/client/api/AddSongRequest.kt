/*
 * Serializable payload whose four fields all default to null, so callers set only those they have.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class AddSongRequest(
    val songId: String? = null,
    val source: String? = null,
    val externalId: String? = null,
    val url: String? = null,
)
