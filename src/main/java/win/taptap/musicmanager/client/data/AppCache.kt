/*
 * Stores the session, mood cache, settings and playback snapshot as JSON text files through an
 * AppStorage. Each loader turns a missing file, a storage error or a parse failure into null or a
 * default value. Writes and deletes drop storage errors silently, so a failed save leaves the
 * previous file in place.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.json.Json

class AppCache(private val storage: AppStorage) {
  /**
   * ignoreUnknownKeys lets files with extra fields still decode, and explicitNulls = false leaves
   * null fields out when writing.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
  }

  fun loadSession(): SessionState? =
    read(SESSION_FILE)?.let {
      runCatching { json.decodeFromString<SessionState>(it) }.getOrNull()
    }

  fun saveSession(session: SessionState?) {
    if (session == null) delete(SESSION_FILE)
    else write(SESSION_FILE, json.encodeToString(session))
  }

  /**
   * A fresh CachedState() is returned instead of null.
   */
  fun load(): CachedState {
    read(CACHE_FILE)?.let {
      val cached = runCatching { json.decodeFromString<CachedState>(it) }.getOrNull()
      // A cache whose version is not 3 is discarded.
      if (cached != null && cached.version == 3) return cached
    }
    return CachedState()
  }

  fun save(state: CachedState) {
    write(CACHE_FILE, json.encodeToString(state))
  }

  fun loadSettings(): ClientSettings =
    read(SETTINGS_FILE)?.let {
      runCatching { json.decodeFromString<ClientSettings>(it) }.getOrNull()
    } ?: ClientSettings()

  fun saveSettings(settings: ClientSettings) {
    write(SETTINGS_FILE, json.encodeToString(settings))
  }

  fun loadPlayback(): PlaybackSnapshot? =
    read(PLAYBACK_FILE)?.let {
      runCatching { json.decodeFromString<PlaybackSnapshot>(it) }.getOrNull()
    }

  fun savePlayback(snapshot: PlaybackSnapshot?) {
    // A snapshot with no current song and an empty queue has nothing to restore, so its file is
    // removed rather than written.
    if (snapshot == null || (snapshot.current == null && snapshot.queue.isEmpty())) {
      delete(PLAYBACK_FILE)
    } else {
      write(PLAYBACK_FILE, json.encodeToString(snapshot))
    }
  }

  /**
   * The session file is left in place.
   */
  fun clear() {
    delete(CACHE_FILE)
    delete(PLAYBACK_FILE)
    delete(SETTINGS_FILE)
  }

  private fun read(name: String): String? = runCatching { storage.read(name) }.getOrNull()

  private fun write(name: String, text: String) {
    runCatching { storage.write(name, text) }
  }

  private fun delete(name: String) {
    runCatching { storage.delete(name) }
  }

  private companion object {
    const val SESSION_FILE = "session.json"
    const val CACHE_FILE = "mood-cache.json"
    const val PLAYBACK_FILE = "playback.json"
    const val SETTINGS_FILE = "settings.json"
  }
}
