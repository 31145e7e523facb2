package win.taptap.musicmanager.client.data

import io.ktor.utils.io.ByteReadChannel
import kotlinx.io.IOException

/** The platform's file storage: the session, the mood cache and downloaded files all go through it. */
interface AppStorage {
  /**
   * Only read, write and the byte-saving calls declare IOException. AppCache catches every failure
   * anyway, so a throwing read looks like a missing file.
   */
  @Throws(IOException::class)
  fun read(name: String): String?

  @Throws(IOException::class)
  fun write(name: String, text: String)

  /**
   * Declared without IOException, but AppCache still wraps each call.
   */
  fun delete(name: String)

  /** Saves a downloaded song's audio; returns a local path or URI the player can read. */
  @Throws(IOException::class)
  fun saveDownload(songId: String, bytes: ByteArray): String?

  /** The path of a saved download; null when there is none. */
  fun downloadPath(songId: String): String?

  /**
   * Writes the network [source] stream straight to disk.
   * The default returns null; platforms override it as needed.
   */
  suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String? = null

  /** Saves the raw bytes of a cover image. */
  @Throws(IOException::class)
  fun saveArtwork(songId: String, bytes: ByteArray): String?

  /** The raw bytes of a saved cover image; null when there are none. */
  fun artworkBytes(songId: String): ByteArray?

  /** Lists the downloaded songs, keyed by songId. */
  fun listDownloads(): Map<String, Long>

  /** Deletes one downloaded song's file. */
  fun deleteDownload(songId: String)

  /** Total bytes of storage the downloads folder uses. */
  fun storageUsedBytes(): Long
}
