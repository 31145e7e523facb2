/*
 * Adds the current song to a mood, choosing the explicit target over the session's mood, then
 * swaps the returned mood into the state's list, posts a message and refreshes that mood's detail.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song

internal suspend fun CoroutineScope.addCurrentToMood(targetMoodId: String?, session: Session?, store: AppStore, current: Song) {
    try {
        val target = targetMoodId ?: session?.moodId
        if (target == null) {
            // Each message increments messageId, so a repeated identical text still counts as new.
            store._state.update { it.copy(message = "Start a mood before adding tracks", messageIsError = true, messageId = it.messageId + 1) }
            return
        }
        val added = store.api.addSong(target, current.id)
        store._state.update { s ->
            s.copy(
                moods = s.moods.map { mood -> if (mood.id == added.detail.mood.id) added.detail.mood else mood },
                message = "Added to ${added.detail.mood.name}",
                messageIsError = false,
                messageId = s.messageId + 1,
            )
        }
        // Refresh failures are swallowed by runCatching, so a successful add never ends with an
        // error message.
        runCatching { store.api.mood(added.detail.mood.id) }.getOrNull()?.let { store.applyMoodDetail(it) }
    } catch (t: Throwable) { store.message(t) }
}
