package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals

class AddToMoodTest {
    @Test
    fun `the playing song goes to the picked mood once, or to the session's mood`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val a = store.moodWithSongs("A", "Test Tones")
        store.createMood("B", null, emptyList(), null, "deezer", 50, 0, 3, 24)
        val b = store.awaitState("mood B") { s -> s.moods.any { it.name == "B" } }.moods.first { it.name == "B" }.id
        store.playMood(a)
        store.awaitState("playing A") { it.current != null && it.session?.moodId == a }
        var since = store.state.value.messageId
        store.addCurrentToMood(b)
        assertEquals("Added to B", store.awaitMessage(since).message)
        store.awaitState("B has the song") { s -> s.moods.first { it.id == b }.songCount == 1 }
        since = store.state.value.messageId
        store.addCurrentToMood(b)
        store.awaitMessage(since)
        store.addCurrentToMood(null)
        store.awaitMessage(since + 1)
        val counts = store.state.value.moods.associate { it.name to it.songCount }
        assertEquals(mapOf("A" to 2, "B" to 1), counts)
    }
}
