/*
 * Serializable download record whose active flag is derived from its state string.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class DownloadStatus(
    val source: String = "youtube",
    val externalId: String,
    val state: String,
    val attempts: Int = 0,
    val error: String? = null,
    val songId: String? = null,
) {
    /**
     * Any state other than queued or downloading, including unknown strings, counts as inactive.
     */
    val active: Boolean get() = state == "queued" || state == "downloading"
}
