package win.taptap.musicmanager.client.data

import io.ktor.utils.io.ByteReadChannel
import kotlinx.io.IOException

/** 平台文件读写抽象：会话、心情/歌单缓存、下载文件缓存均走它。 */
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

  /** 保存已下载歌曲音频；返回可供播放器读取的本地路径或 URI。 */
  @Throws(IOException::class)
  fun saveDownload(songId: String, bytes: ByteArray): String?

  /** 读取已保存的下载文件路径；没有则 null。 */
  fun downloadPath(songId: String): String?

  /**
   * 把网络 [source] 字节流直接落盘。
   * 默认实现返回 null，平台按需要覆盖。
   */
  suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String? = null

  /** 保存封面图片原始字节。 */
  @Throws(IOException::class)
  fun saveArtwork(songId: String, bytes: ByteArray): String?

  /** 读取封面图片原始字节；没有则 null。 */
  fun artworkBytes(songId: String): ByteArray?

  /** 列出已下载的歌曲，键为 songId。 */
  fun listDownloads(): Map<String, Long>

  /** 删除一首已下载歌曲文件。 */
  fun deleteDownload(songId: String)

  /** 下载文件夹占用的总存储字节数。 */
  fun storageUsedBytes(): Long
}
