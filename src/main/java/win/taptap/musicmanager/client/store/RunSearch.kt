package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class RunSearch(
    private val store: AppStore,
    private val query: String,
    private val debounce: Boolean,
) {
    suspend fun run() {
        // A cancellation during this wait ends the search before any state change.
        if (debounce) delay(SEARCH_DEBOUNCE_MS)
        store._state.update { it.copy(searching = true) }
        try {
            // Falls back to the default source when no mood matches the search target.
            val sourceId = store._state.value.moods.find { it.id == store._state.value.searchTargetMoodId }?.source ?: DEFAULT_SOURCE
            val results = store.api.search(query, SEARCH_LIMIT, sourceId, store._state.value.searchTargetMoodId)
            store._state.update { it.copy(searchResults = results) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation neither clears results nor posts a message.
            throw e
        } catch (t: Throwable) {
            store._state.update { it.copy(searchResults = emptyList()) }
            store.message(t)
        } finally {
            // Runs on success, failure and cancellation alike.
            store._state.update { it.copy(searching = false) }
        }
    }
}
