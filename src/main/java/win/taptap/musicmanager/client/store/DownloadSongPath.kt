package win.taptap.musicmanager.client.store

import io.ktor.utils.io.ByteReadChannel
import win.taptap.musicmanager.client.api.Song

/**
 * Writes a streamed download into downloads storage and returns the file path.
 */
internal suspend fun downloadSongPath(store: AppStore, song: Song, channel: ByteReadChannel) = store.storage.saveDownloadStream(song.id, channel)
