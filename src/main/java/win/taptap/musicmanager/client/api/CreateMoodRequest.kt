/*
 * Carries the values for creating a mood; only the name is required, and every other field has a
 * default.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default settings, fields left at their default values are omitted
 * from the encoded output unless encodeDefaults is enabled.
 */
@Serializable
data class CreateMoodRequest(
    val name: String,
    val description: String? = null,
    val query: String? = null,
    val genres: List<String> = emptyList(),
    val source: String? = null,
    val collectionPercent: Int = 50,
    val recommendationCount: Int = 10,
    val recommendationRotationPlays: Int = 3,
    val refreshHours: Int = 24
)
