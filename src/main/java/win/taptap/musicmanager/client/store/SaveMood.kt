/*
 * Saves a mood's edits. It raises the saving flag, sends an update request built from the edited
 * fields, applies the returned detail, and then posts either a "Saved" message or an error
 * message.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.UpdateMoodRequest

internal class SaveMood(
    private val store: AppStore,
    private val detail: MoodDetail,
    private val name: String,
    private val description: String?,
    private val query: String?,
    private val genres: List<String>,
    private val source: String,
    private val collectionPercent: Int,
    private val recommendationCount: Int,
    private val recommendationRotationPlays: Int,
    private val refreshHours: Int,
) {
    suspend fun run() {
        store._state.update { it.copy(saving = true) }
        // Any throwable from the update call or from applyMoodDetail goes to onFailure, which
        // clears saving and posts friendlyMessage as an error.
        runCatching {
            // A null or blank description or query sets its clear flag, so a null description
            // sends clearDescription true.
            val saved = store.api.updateMood(detail.mood.id, UpdateMoodRequest(
                name = name,
                description = description.orEmpty(),
                clearDescription = description.isNullOrBlank(),
                query = query.orEmpty(),
                clearQuery = query.isNullOrBlank(),
                genres = genres,
                source = source,
                collectionPercent = collectionPercent,
                recommendationCount = recommendationCount,
                recommendationRotationPlays = recommendationRotationPlays,
                refreshHours = refreshHours,
            ))
            store.applyMoodDetail(saved)
            // Incrementing messageId gives each message a new id even when its text repeats.
            store._state.update { it.copy(saving = false, message = "Saved", messageIsError = false, messageId = it.messageId + 1) }
        }.onFailure { t -> store._state.update { it.copy(saving = false, message = t.friendlyMessage(), messageIsError = true, messageId = it.messageId + 1) } }
    }
}
