package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class StartTest {
    @Test
    fun `with the server down the cached moods show, offline is set, and it reconnects`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.createMood("Calm", null, listOf("ambient"), null, "deezer", 50, 2, 3, 24)
        store.awaitState("the mood") { it.moods.isNotEmpty() }
        server.stop()
        val again = restart(store)
        val offline = again.awaitState("offline") { it.offline }
        assertEquals(listOf("Calm"), offline.moods.map { it.name })
        server.start()
        // The first retry comes after RECONNECT_INITIAL_MS. The restarted stand-in has forgotten the
        // token, so the sign-in shows again, and works.
        val back = again.awaitState("reconnected", timeoutMs = 25_000) { !it.offline }
        assertFalse(back.authenticated)
        again.signedIn(server)
    }
}
