/*
 * Drives the client store against a running server through search. The first test creates a mood
 * and points search at it, then follows one result from being added through its download until the
 * mood holds the song. It then adds a song from a platform link, switches the mood's source, and
 * changes which mood search targets. The second test stops the server after a good search and
 * checks that the next search fails visibly. Each action settles later, so every check waits with
 * awaitState or awaitMessage instead of reading state at once.
 */
package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchTest {
    @Test
    fun `search finds an artist's songs, adds one over a download and says when it is there`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood("Chords", null, emptyList(), null, "deezer", 50, 0, 3, 24)
        // single() fails the test if more than one mood exists; the id is kept for the target
        // check at the end.
        val id = store.awaitState("the mood") { it.moods.isNotEmpty() }.moods.single().id
        store.setSearchMood(id)
        store.setSearchQuery("chord book")
        // Requiring !searching as well as two results keeps the test from taking a list while a
        // search is still running.
        val results = store.awaitState("results") { it.searchResults.size == 2 && !it.searching }.searchResults
        assertEquals(setOf("Major Seventh", "Minor Ninth"), results.map { it.title }.toSet())
        val result = results.first()
        store.addSearchResult(result)
        // The active phase is awaited first so the test sees the download start, not only its end.
        store.awaitState("Downloading…") { it.searchDownloads[result.key]?.active == true }
        store.awaitState("Added", timeoutMs = 20_000) { s -> s.searchDownloads[result.key]?.state == "done" && s.moods.single().songCount == 1 }
        // The message id is read before the second add so awaitMessage returns only a message
        // posted after it.
        val since = store.state.value.messageId
        store.addSearchResult(result)
        assertEquals("Already in Chords", store.awaitMessage(since).message)
        // The link uses the last result, not the first, so a count of 2 shows that the link added
        // a different song.
        store.addFromPlatformLink("https://www.deezer.com/track/${results.last().externalId}")
        store.awaitState("the link's song", timeoutMs = 20_000) { it.moods.single().songCount == 2 }

        store.updateMood("Chords", null, "youtube")
        store.awaitState("the new source") { it.moods.single().source == "youtube" }
        // The query is unchanged, so results from the new source can only come from this rerun.
        store.performSearch()
        store.awaitState("results from the new source") { s -> s.searchResults.isNotEmpty() && s.searchResults.all { it.source == "youtube" } }
        store.setSearchQuery("no such song")
        // The query is checked too, so an empty list left over from the earlier query cannot pass.
        store.awaitState("no results") { it.searchQuery == "no such song" && it.searchResults.isEmpty() && !it.searching }

        store.createMood("Other", null, emptyList(), null, "deezer", 50, 0, 3, 24)
        store.setSearchMood(store.awaitState("another mood") { it.moods.size == 2 }.moods.first { it.name == "Other" }.id)
        // After the target moves to Other, the first result's download entry must be gone.
        store.awaitState("the song free to add to the other mood") { s -> s.searchTargetMoodId != id && s.searchDownloads[result.key] == null }
    }

    @Test
    fun `a failed search clears the results and shows why`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood("Chords", null, emptyList(), null, "deezer", 50, 0, 3, 24)
        store.awaitState("the mood") { it.moods.isNotEmpty() }
        store.setSearchQuery("Square")
        store.awaitState("results") { it.searchResults.isNotEmpty() }
        // Results are present before the stop, so their clearing after the failure can be seen.
        server.stop()
        val since = store.state.value.messageId
        store.performSearch()
        val failed = store.awaitMessage(since)
        assertTrue(failed.messageIsError && failed.searchResults.isEmpty())
    }
}
