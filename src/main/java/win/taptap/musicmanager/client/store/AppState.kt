/*
 * Holds the client's whole state as one immutable value. It groups the login and server details,
 * the current screen and the screens to return to, moods, and the playback queue with its position
 * and sleep timer. It also covers downloads, audio and diagnostics settings, search, busy flags
 * and a single user message.
 */
package win.taptap.musicmanager.client.store

import win.taptap.musicmanager.client.api.DownloadStatus
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.ServerInfo
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.User

/**
 * Every property is a read-only val with a default. AppState() with no arguments is therefore the
 * starting state: booting, not authenticated, on Screen.Moods, with empty collections and null
 * optional values. Any change produces a new value through the data class's copy(), and two states
 * compare equal when all their properties match.
 */
data class AppState(
    val booting: Boolean = true,
    val authenticated: Boolean = false,
    val offline: Boolean = false,
    val user: User? = null,
    val serverUrl: String = "",
    val screen: Screen = Screen.Moods,
    val moods: List<Mood> = emptyList(),
    val selectedMood: MoodDetail? = null,
    val session: Session? = null,
    val queue: List<Song> = emptyList(),
    val queueShuffle: Boolean = false,
    val queueSource: String = "",
    val current: Song? = null,
    val history: List<Song> = emptyList(),
    val playing: Boolean = false,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val sleepTimerRemainingSeconds: Long? = null,
    val sleepAtTrackEnd: Boolean = false,
    val downloads: Set<String> = emptySet(),
    val offlineMoods: Set<String> = emptySet(),
    val normalizationEnabled: Boolean = true,
    val crossfadeSeconds: Int = 0,
    val serverInfo: ServerInfo? = null,
    val diagnosticsEnabled: Boolean = true,
    val pendingLogCount: Int = 0,
    val logUploading: Boolean = false,
    val logUploadSupported: Boolean = true,
    val lastLogUploadAt: Long? = null,
    val nowPlayingReturn: Screen = Screen.Moods,
    val searchReturn: Screen = Screen.Moods,
    val downloading: Set<String> = emptySet(),
    val knownSongs: Map<String, Song> = emptyMap(),
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val searchTargetMoodId: String? = null,
    val searchDownloads: Map<String, DownloadStatus> = emptyMap(),
    val searching: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val discovering: Boolean = false,
    val rotatingPicks: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val messageId: Long = 0L,
)
