/*
 * Holds the fields of a mood update as a kotlinx-serializable request body; every property has a
 * default, so callers can name only the fields they set.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * A null description or query equals the default, so only clearDescription and clearQuery can
 * express clearing them.
 */
@Serializable
data class UpdateMoodRequest(
    val name: String? = null,
    val description: String? = null,
    val clearDescription: Boolean = false,
    val query: String? = null,
    val clearQuery: Boolean = false,
    val genres: List<String>? = null,
    val source: String? = null,
    val collectionPercent: Int? = null,
    val recommendationCount: Int? = null,
    val recommendationRotationPlays: Int? = null,
    val refreshHours: Int? = null,
)
