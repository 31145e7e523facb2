package win.taptap.musicmanager.client

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import org.jetbrains.skia.Image
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

actual val platformName: String = "desktop"

actual fun platformEngine(): HttpClientEngine = CIO.create()

actual fun defaultServerUrl(): String = "http://localhost:8080"

actual fun platformStorage(): AppStorage = DesktopStorage()

actual fun createAudioPlayer(): AudioPlayer = DesktopAudioPlayer()

actual fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/**
 * Desktop always reports an unmetered network.
 */
actual val isUnmeteredNetwork: Boolean get() = true

private val LOG_LOCK = Any()
/**
 * One process-wide lock, so log writes from all threads run one at a time.
 */
actual fun <T> withLogLock(block: () -> T): T = synchronized(LOG_LOCK) { block() }
