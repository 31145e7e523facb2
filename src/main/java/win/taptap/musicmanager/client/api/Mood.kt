/*
 * Holds one mood as a kotlinx-serialization data class, pairing its query, genres and source with
 * collection and recommendation settings, string timestamps, error text and song and
 * recommendation counts.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * Only id, name, createdAt and changedAt lack defaults, so decoded input must carry them, while
 * absent fields take theirs, such as source "youtube" and 50 for each percent.
 */
@Serializable
data class Mood(
    val id: String,
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val source: String = "youtube",
    val collectionPercent: Int = 50,
    val recommendationPercent: Int = 50,
    val recommendationCount: Int = 10,
    val recommendationRotationPlays: Int = 3,
    val refreshHours: Int = 24,
    val lastDiscoveryAt: String? = null,
    val createdAt: String,
    val changedAt: String,
    val lastError: String? = null,
    val songCount: Int = 0,
    val recommendationReady: Int = 0,
    val recommendationDownloading: Int = 0,
    val recommendationFailed: Int = 0,
    val preferredFormat: String? = null,
)
