/*
 * Serializable bundle of a mood with its songs, recommendations and download statuses; lists
 * missing from the input decode as empty.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class MoodDetail(
    val mood: Mood,
    val songs: List<MoodSong> = emptyList(),
    val recommendations: List<Recommendation> = emptyList(),
    val downloads: List<DownloadStatus> = emptyList(),
)
