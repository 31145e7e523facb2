package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.logging.AppLog

/**
 * Downloads the songs that are not on this device yet, [parallel] at a time, each tried up to
 * [attempts] times, with their artwork. With [onlyMissing], a mood with none missing stays quiet.
 */
internal class DownloadMoodOffline(
    private val store: AppStore,
    private val songs: List<Song>,
    private val parallel: Int,
    private val attempts: Int,
    private val onlyMissing: Boolean,
) {
    suspend fun run() = coroutineScope {
        val missing = songs.filter { store.storage.downloadPath(it.id) == null }
        if (onlyMissing && missing.isEmpty()) return@coroutineScope
        store._state.update { it.copy(downloading = it.downloading + missing.map { song -> song.id }) }
        val slots = Semaphore(parallel)
        val failed = missing.map { song -> async { slots.withPermit { fetch(song) } } }.awaitAll().count { !it }
        store.refreshDownloads()
        if (failed > 0) store.message("$failed of ${missing.size} songs could not be downloaded", error = true)
        else store.message("${songs.size} songs kept offline")
    }

    private suspend fun fetch(song: Song): Boolean {
        try {
            repeat(attempts) { attempt ->
                try {
                    store.api.download(song.id) { downloadSongPath(store, song, it) }
                    runCatching { store.storage.saveArtwork(song.id, store.api.artwork(song.id)) }
                    store._state.update { it.copy(downloads = it.downloads + song.id) }
                    return true
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    AppLog.warn("offline", "Download ${attempt + 1} of ${song.id} failed", t)
                }
            }
            return false
        } finally {
            store._state.update { it.copy(downloading = it.downloading - song.id) }
        }
    }
}
