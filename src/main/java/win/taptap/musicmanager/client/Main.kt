/*
 * Starts the desktop app. It sets up logging with the platform storage first, then installs a
 * crash handler that logs and flushes. Last, it opens the "Moods" window, which runs App until the
 * window is closed.
 */
package win.taptap.musicmanager.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import win.taptap.musicmanager.client.logging.AppLog

fun main() {
    AppLog.init(platformStorage())
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        runCatching {
            // runCatching stops a failure in logging from throwing inside the handler itself.
            AppLog.error("crash", "Uncaught exception on ${thread.name}", error)
            AppLog.flushNow()
        }
    }
    application {
        Window(onCloseRequest = ::exitApplication, title = "Moods") {
            App()
        }
    }
}

/** Desktop has no system back action, so this does nothing. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}
