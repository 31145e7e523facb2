package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.data.SessionState
import win.taptap.musicmanager.client.logging.AppLog

internal class SignIn(
    private val store: AppStore,
    private val serverUrl: String,
    private val username: String,
    private val password: String,
) {
    suspend fun run() {
        val url = serverUrl.trim().trimEnd('/')
        store._state.update { it.copy(loading = true, serverUrl = url) }
        try {
            store.api.baseUrl = url
            store.api.token = null
            val reply = store.api.login(username.trim(), password)
            store.api.token = reply.token
            // The sign-in is kept, so the next start skips this screen.
            store.cache.saveSession(SessionState(url, reply.token, reply.user))
            AppLog.setOwner(reply.user.name)
            AppLog.info("auth", "Signed in as ${reply.user.name}")
            store._state.update { it.copy(authenticated = true, user = reply.user, screen = Screen.Moods) }
            store.refreshAllNow(userInitiated = true)
            LoginUploadLogs(store).run()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            store.message(t)
        } finally {
            store._state.update { it.copy(loading = false) }
        }
    }
}
