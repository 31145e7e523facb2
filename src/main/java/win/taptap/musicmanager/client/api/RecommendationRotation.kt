/*
 * Serializable wrapper of a mood detail plus rotated and active integers, zero by default, and an
 * optional error text.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationRotation(
    val detail: MoodDetail,
    val rotated: Int = 0,
    val active: Int = 0,
    val error: String? = null,
)
