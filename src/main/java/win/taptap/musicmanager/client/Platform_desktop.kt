/*
 * Desktop versions of the platform hooks: a CIO HTTP engine, a default localhost server,
 * DesktopStorage, DesktopAudioPlayer and Skia image decoding. The network is always reported as
 * unmetered.
 */
package win.taptap.musicmanager.client

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import org.jetbrains.skia.Image
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.playback.AudioPlayer

val platformName: String = "desktop"

fun platformEngine(): HttpClientEngine = CIO.create()

fun defaultServerUrl(): String = "http://localhost:8080"

fun platformStorage(): AppStorage = DesktopStorage()

fun createAudioPlayer(): AudioPlayer = DesktopAudioPlayer()

fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

val isUnmeteredNetwork: Boolean get() = true

/**
 * One process-wide monitor. withLogLock runs its block while holding it and returns the block's
 * result.
 */
private val LOG_LOCK = Any()
fun <T> withLogLock(block: () -> T): T = synchronized(LOG_LOCK) { block() }
