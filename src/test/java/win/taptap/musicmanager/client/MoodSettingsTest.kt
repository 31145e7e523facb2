package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.store.Screen

class MoodSettingsTest {
    @Test
    fun `settings are saved, picks regenerated, due moods refreshed and the mood deleted`() = withServer { server ->
        val first = freshStore().signedIn(server)
        first.createMood("Focus", "for work", listOf("jazz", "rock"), "chords", "deezer", 50, 2, 3, 24)
        val id = first.awaitState("the mood") { it.moods.isNotEmpty() }.moods.single().id
        first.selectMood(id)
        val detail = first.awaitState("the detail") { it.selectedMood != null }.selectedMood!!
        first.saveMood(detail, "Deep focus", null, listOf("rock", "jazz"), null, "youtube", 70, 2, 5, 12)
        assertEquals("Saved", first.awaitState("saved") { it.message == "Saved" }.message)
        val store = restart(first)
        val reloaded = store.also { it.selectMood(id) }.awaitState("the saved mood") { it.selectedMood?.mood?.name == "Deep focus" }.selectedMood!!.mood
        assertNull(reloaded.description)
        assertNull(reloaded.query)
        assertEquals(listOf("rock, jazz", "youtube", "70", "12"), listOf(reloaded.genres.joinToString(), reloaded.source, "${reloaded.collectionPercent}", "${reloaded.refreshHours}"))

        val picks = store.state.value.selectedMood!!.recommendations.map { it.externalId }
        store.regenerateMoodRecommendations(reloaded)
        store.awaitState("new picks") { s -> !s.rotatingPicks && s.selectedMood!!.recommendations.map { it.externalId }.let { it.size == 2 && it != picks } }

        val before = store.state.value.messageId
        store.refreshMoods()
        assertEquals("Due moods refreshed", store.awaitMessage(before).message)
        assertFalse(store.state.value.discovering)

        store.deleteMood(id)
        val deleted = store.awaitState("deleted") { it.moods.isEmpty() }
        assertEquals(Screen.Moods, deleted.screen)
        assertTrue(server.get("/api/moods", store.api.token!!).trim() == "[]")
    }

    @Test
    fun `saving while the server is stopped shows an error and ends saving`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood("Focus", null, emptyList(), null, "deezer", 50, 2, 3, 24)
        val id = store.awaitState("the mood") { it.moods.isNotEmpty() }.moods.single().id
        store.selectMood(id)
        val detail = store.awaitState("the detail") { it.selectedMood != null }.selectedMood!!
        server.stop()
        val since = store.state.value.messageId
        store.saveMood(detail, "Renamed", null, emptyList(), null, "deezer", 50, 2, 3, 24)
        val failed = store.awaitMessage(since)
        assertTrue(failed.messageIsError && !failed.saving)
        assertEquals("Focus", failed.moods.single().name)
    }
}
