/*
 * Keeps the app's text files, downloaded MP3s and JPG artwork in a per-user data folder on the
 * JVM. The root folder is chosen once, when the object is built, and holds named text files
 * directly. Songs and artwork share a downloads subfolder, keyed by the song id after safeName
 * cleans it. Writes go to a sibling ".part" file that is then renamed onto the target, so a failed
 * write removes the temp file instead of leaving a half-written target. Folders are created again
 * before each write, in case they were removed while the app was running.
 */
package win.taptap.musicmanager.client

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import win.taptap.musicmanager.client.data.AppStorage

/**
 * Desktop (JVM) storage → `$XDG_DATA_HOME/AudioManager`, falling back to `~/.local/share/AudioManager`.
 */
class DesktopStorage : AppStorage {
    /**
     * A blank variable counts as unset, so XDG_DATA_HOME="" falls back to
     * ~/.local/share/AudioManager.
     */
    private val root: File = run {
        val base = System.getenv("XDG_DATA_HOME")
            ?.takeIf { it.isNotBlank() }
            ?: "${System.getProperty("user.home")}/.local/share"
        File(base, "AudioManager").apply { mkdirs() }
    }
    private val downloads = File(root, "downloads").apply { mkdirs() }

    /**
     * Returns null when the name is missing or names a directory.
     */
    override fun read(name: String): String? = File(root, name).takeIf { it.isFile }?.readText()
    override fun write(name: String, text: String) {
        root.mkdirs()
        atomicWrite(File(root, name)) { it.writeText(text) }
    }
    override fun delete(name: String) {
        File(root, name).delete()
    }

    override fun saveDownload(songId: String, bytes: ByteArray): String? {
        downloads.mkdirs()
        val target = File(downloads, "${songId.safeName()}.mp3")
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    /**
     * Copies the channel into a ".part" file in 64 KiB chunks. readAvailable returns -1 at end of
     * stream and 0 when no bytes are ready yet, so only positive counts are written.
     */
    override suspend fun saveDownloadStream(songId: String, source: ByteReadChannel): String? {
        downloads.mkdirs()
        val target = File(downloads, "${songId.safeName()}.mp3")
        val temp = File(downloads, "${songId.safeName()}.mp3.part")
        try {
            FileOutputStream(temp).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = source.readAvailable(buf)
                    if (n < 0) break
                    if (n > 0) out.write(buf, 0, n)
                }
                out.flush()
            }
            // An empty result throws, and the catch below deletes the temp file before the error
            // goes on.
            check(temp.length() > 0) { "empty download" }
            // renameTo can fail, for example when the target exists on some file systems. The
            // fallback copies with overwrite and then removes the temp file.
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            return target.absolutePath
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
    }

    override fun downloadPath(songId: String): String? =
        File(downloads, "${songId.safeName()}.mp3").takeIf { it.isFile }?.absolutePath

    override fun saveArtwork(songId: String, bytes: ByteArray): String? {
        // Empty artwork writes nothing and returns null.
        if (bytes.isEmpty()) return null
        downloads.mkdirs()
        val target = File(downloads, "${songId.safeName()}.jpg")
        atomicWrite(target) { it.writeBytes(bytes) }
        return target.absolutePath
    }

    override fun artworkBytes(songId: String): ByteArray? =
        File(downloads, "${songId.safeName()}.jpg").takeIf { it.isFile }?.readBytes()

    /**
     * Keys are sanitized ids, so an id like "a.b" is listed as "a_b". Values are sizes in bytes.
     */
    override fun listDownloads(): Map<String, Long> =
        downloads.listFiles()
            ?.filter { it.isFile && it.extension == "mp3" }
            ?.associate { it.nameWithoutExtension to it.length() }
            ?: emptyMap()

    override fun deleteDownload(songId: String) {
        File(downloads, "${songId.safeName()}.mp3").delete()
        File(downloads, "${songId.safeName()}.jpg").delete()
    }

    /**
     * Sums every file in downloads, including artwork and any leftover ".part" files.
     */
    override fun storageUsedBytes(): Long = downloads.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * The temp file sits beside the target, so the rename stays within one directory.
     */
    private fun atomicWrite(target: File, write: (File) -> Unit) {
        val temp = File(target.parentFile, "${target.name}.part")
        try {
            write(temp)
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
    }

    /** Replaces everything but letters, digits, '-' and '_' so song ids can't escape the downloads folder. */
    private fun String.safeName(): String =
        map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
}
