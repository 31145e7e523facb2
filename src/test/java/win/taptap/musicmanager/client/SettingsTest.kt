/*
 * Checks settings that last across a restart and the path of diagnostic logs to the server.
 * Normalization is turned off, the store restarts, and the setting must still be off. A log line
 * holding a stream URL is then sent and read back from the server to check that the token is
 * masked. Last, local logs are cleared and collecting is turned off and on again.
 */
package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import win.taptap.musicmanager.client.logging.AppLog

class SettingsTest {
    @Test
    fun `normalization is kept, logs are sent without secrets, cleared, and not collected when off`() = withServer { server ->
        val first = freshStore().signedIn(server)
        first.setNormalizationEnabled(false)
        first.awaitState("normalization off") { !it.normalizationEnabled }
        val store = restart(first)
        assertFalse(store.state.value.normalizationEnabled)
        // This time is kept so the later wait can demand a newer upload.
        val sent = store.awaitState("the upload at start") { it.lastLogUploadAt != null && !it.logUploading }.lastLogUploadAt!!

        val token = store.api.token!!
        AppLog.warn("player", "Could not open ${store.api.streamUrl("song-1")}")
        store.sendLogsNow()
        store.awaitState("nothing waiting") { it.pendingLogCount == 0 && !it.logUploading && it.lastLogUploadAt!! > sent }
        val held = server.get("/api/client-logs", token)
        // The stream URL is logged with its token, so the held text must show it masked and hold
        // neither the token nor the password.
        assertTrue("Could not open" in held && "token=***" in held)
        assertFalse(token in held || "secret" in held)

        AppLog.info("test", "to be cleared")
        store.clearLocalLogs()
        store.awaitState("cleared") { it.pendingLogCount == 0 }
        store.setDiagnosticsEnabled(false)
        store.awaitState("collecting off") { !it.diagnosticsEnabled }
        store.navigate(store.state.value.screen)
        AppLog.info("test", "not collected")
        // With collecting off, the info call must leave nothing pending.
        assertEquals(0, AppLog.pendingCount())
        // AppLog is reached statically, so collecting is switched back on before the test ends.
        store.setDiagnosticsEnabled(true)
        store.awaitState("collecting on") { it.diagnosticsEnabled }
    }
}
