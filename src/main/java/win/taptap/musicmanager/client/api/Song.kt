/*
 * Holds one serializable song record with defaulted optional fields and a derived subtitle.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val id: String,
    val source: String = "youtube",
    val externalId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val duration: Int,
    val bitRate: Int = 0,
    val size: Long = 0,
    val suffix: String = "mp3",
    val thumbnail: String? = null,
    val loudnessLufs: Double? = null,
    val gainDb: Double? = null,
) {
    /**
     * A null, empty or whitespace-only album falls back to artist, so album " " yields the artist
     * name.
     */
    val subtitle: String get() = if (!album.isNullOrBlank()) album else artist
}
