package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.store.Screen

class MoodsTest {
    @Test
    fun `moods are created, listed with their counts, opened and played`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood("Night", "quiet", listOf("ambient"), null, "deezer", 50, 2, 3, 24)
        store.createMood("Club", null, listOf("rock"), null, "youtube", 50, 1, 3, 24)
        val listed = store.awaitState("two moods") { it.moods.size == 2 }
        assertEquals(mapOf("Night" to 2, "Club" to 1), listed.moods.associate { it.name to it.recommendationReady })
        val night = listed.moods.first { it.name == "Night" }
        store.selectMood(night.id)
        val opened = store.awaitState("the detail") { it.selectedMood?.mood?.id == night.id }
        assertEquals(Screen.MoodDetail, opened.screen)
        assertEquals(2, opened.selectedMood!!.recommendations.size)
        store.playMood(night.id)
        val playing = store.awaitState("the session") { it.session != null && it.current != null }
        assertEquals(night.id, playing.session!!.moodId)
        assertEquals("Night", playing.queueSource)
        val cached = restart(store).state.value.moods.map { it.name }.toSet()
        assertEquals(setOf("Night", "Club"), cached)
    }

    @Test
    fun `a blank name is refused`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood(" ", null, emptyList(), null, "deezer", 50, 2, 3, 24)
        val refused = store.awaitMessage(store.state.value.messageId)
        assertTrue(refused.messageIsError && refused.moods.isEmpty() && !refused.saving)
    }
}
