package win.taptap.musicmanager.client

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OfflineTest {
    @Test
    fun `a mood kept offline plays without the server, and its downloads are managed`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val id = store.moodWithSongs("Road", "th")
        store.downloadMoodOffline(store.state.value.moods.first { it.id == id })
        val kept = store.awaitState("three downloads", timeoutMs = 30_000) { it.downloads.size == 3 && it.downloading.isEmpty() }
        assertEquals(setOf(id), kept.offlineMoods)
        val files = File(dataDir, "downloads").list()!!.toSet()
        assertEquals(3, files.count { it.endsWith(".mp3") })
        assertEquals(3, files.count { it.endsWith(".jpg") })

        server.stop()
        val offline = restart(store)
        offline.awaitState("offline") { it.offline }
        offline.playMood(id)
        offline.awaitState("playing from the files") { it.playing && it.positionSeconds > 0.5 }
        offline.removeDownload(kept.downloads.first())
        offline.awaitState("two left") { it.downloads.size == 2 }
        offline.clearDownloads()
        offline.awaitState("none left") { it.downloads.isEmpty() }
        assertEquals(0L, offline.storageBytes())
        offline.dropMoodOffline(kept.moods.first { it.id == id })
        assertTrue(offline.awaitState("not kept offline") { it.offlineMoods.isEmpty() }.downloads.isEmpty())
    }

    @Test
    fun `a kept-offline mood gets the songs added since, at the next start`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val id = store.moodWithSongs("Drones", "test tones")
        store.downloadMoodOffline(store.state.value.moods.first { it.id == id })
        store.awaitState("two downloads", timeoutMs = 30_000) { it.downloads.size == 2 && it.downloading.isEmpty() }
        store.setSearchQuery("octave")
        store.addSearchResult(store.awaitState("results") { s -> s.searchResults.isNotEmpty() && s.searchResults.all { it.matches("octave") } }.searchResults.single())
        store.awaitState("three songs", timeoutMs = 30_000) { s -> s.moods.single().songCount == 3 }

        val next = restart(store)
        next.awaitState("the new song on the device", timeoutMs = 30_000) { it.downloads.size == 3 && it.downloading.isEmpty() }
        val files = File(dataDir, "downloads").list()!!.toSet()
        assertEquals(3, files.count { it.endsWith(".mp3") })
        assertEquals(3, files.count { it.endsWith(".jpg") })
    }

    @Test
    fun `dropping one kept-offline mood keeps the songs another one holds`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val drones = store.moodWithSongs("Drones", "test tones")
        val hum = store.moodWithSongs("Hum", "low hum")
        store.downloadMoodOffline(store.state.value.moods.first { it.id == drones })
        store.awaitState("two downloads", timeoutMs = 30_000) { it.downloads.size == 2 && it.downloading.isEmpty() }
        val since = store.state.value.messageId
        store.downloadMoodOffline(store.state.value.moods.first { it.id == hum })
        val kept = store.awaitMessage(since)
        val shared = kept.knownSongs.values.single { it.title == "Low Hum" }.id
        store.dropMoodOffline(kept.moods.first { it.id == drones })
        assertEquals(setOf(shared), store.awaitState("one download") { it.downloads.size == 1 }.downloads)
        assertEquals(setOf(hum), store.state.value.offlineMoods)
    }
}
