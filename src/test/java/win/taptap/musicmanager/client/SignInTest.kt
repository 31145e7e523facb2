/*
 * Checks sign-in against a running server. A good sign-in must write session.json with the user
 * name and set the log owner. After a restart, the store must come back signed in on Moods once
 * server info arrives. A wrong password and then a stopped server must each post an error, leave
 * the store signed out and write no session file.
 */
package win.taptap.musicmanager.client

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.store.Screen

class SignInTest {
    @Test
    fun `signing in keeps the session, and the next start lands on Moods`() = withServer { server ->
        val store = freshStore()
        assertFalse(store.state.value.authenticated)
        store.signedIn(server)
        assertTrue(File(dataDir, "session.json").readText().contains("\"alice\""))
        assertEquals("alice", AppLog.ownerName())
        val again = restart(store)
        // Checking only after server info arrives means the restarted store has reached the
        // server.
        val state = again.awaitState("server info after the restart") { it.serverInfo != null }
        assertTrue(state.authenticated)
        assertEquals(Screen.Moods, state.screen)
        assertEquals("alice", state.user?.name)
    }

    @Test
    fun `a wrong password or an unreachable server shows an error and stays signed out`() = withServer { server ->
        val store = freshStore()
        store.signIn(server.url, "alice", "wrong")
        // Passing 0 takes the first message.
        val wrong = store.awaitMessage(0)
        assertEquals("Wrong user name or password", wrong.message)
        assertTrue(wrong.messageIsError && !wrong.authenticated)
        server.stop()
        store.signIn(server.url, "alice", "secret")
        // Waiting past the wrong-password message's id keeps that message from being read twice.
        val unreachable = store.awaitMessage(wrong.messageId)
        assertTrue(unreachable.messageIsError && !unreachable.authenticated)
        assertFalse(File(dataDir, "session.json").exists())
    }
}
