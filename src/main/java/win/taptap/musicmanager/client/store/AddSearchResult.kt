/*
 * Adds a search result to a mood, by song id when present or else by source and external id, then
 * applies the returned mood detail, polls any pending download and posts a status message.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.SearchResult

internal suspend fun CoroutineScope.addSearchResult(result: SearchResult, store: AppStore, moodId: String) {
    try {
        val response = if (result.songId != null) {
            store.api.addSong(moodId, result.songId)
        } else {
            store.api.addSong(moodId, source = result.source, externalId = result.externalId)
        }
        store.searchTargetGeneration += 1
        store.applyMoodDetail(response.detail)
        val moodName = response.detail.mood.name
        if (response.downloading) {
            store.pollDownload(response.detail.mood.id, downloadKey(result.source, result.externalId))
        }
        store._state.update {
            // Added takes precedence over downloading, which takes precedence over already
            // present.
            it.copy(
                message = if (response.added) "Added to $moodName" else if (response.downloading) "Downloading for $moodName" else "Already in $moodName",
                messageIsError = false,
                messageId = it.messageId + 1
            )
        }
    } catch (t: Throwable) { store.message(t) }
}
