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
}
