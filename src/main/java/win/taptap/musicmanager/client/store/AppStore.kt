/*
 * Keeps the client's whole state in one MutableStateFlow and turns each user action into a
 * coroutine launched through act, which with the default single-thread scope runs one piece of
 * work at a time between suspension points. start must run first: it loads settings, cached moods,
 * the session and a playback snapshot, then, if signed in, refreshes from the server and starts
 * log uploads. Mood results all pass through applyMoodDetail, which updates state and rewrites the
 * cache. For playback, each change goes to the AudioPlayer first; syncPlayer then reads the
 * player's index and position back into timelineSongs, trackIndex and state, and saves a snapshot.
 */
package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.CreateMoodRequest
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.api.Session
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.api.UpdateMoodRequest
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.data.CachedState
import win.taptap.musicmanager.client.data.ClientSettings
import win.taptap.musicmanager.client.data.PlaybackSnapshot
import win.taptap.musicmanager.client.defaultServerUrl
import win.taptap.musicmanager.client.isUnmeteredNetwork
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.playback.AudioPlayer
import win.taptap.musicmanager.client.playback.PlaybackTrack

// Reconnect backoff bounds: start 15s, cap at 5m.
private const val RECONNECT_INITIAL_MS = 15_000L
private const val RECONNECT_MAX_MS = 5 * 60_000L

// Attempts per download.
private const val DOWNLOAD_ATTEMPTS = 3

// Number of progress polls before a never-progressing download slot
// is failed locally.
private const val PROGRESS_POLL_TICKS = 12

// Cap for the locally-tracked played-songs list.
private const val MAX_HISTORY = 50

/**
 * The parallel count and DOWNLOAD_ATTEMPTS are only handed to DownloadMoodOffline from
 * keepOffline.
 */
private const val OFFLINE_PARALLEL = 3
/**
 * The batch size and minimum gap go to UploadLogs through uploadLogs; the periodic loop in
 * startLogUploads sleeps LOG_UPLOAD_INTERVAL_MS before each run.
 */
private const val LOG_BATCH_SIZE = 100
private const val LOG_UPLOAD_INTERVAL_MS = 60_000L
private const val LOG_MIN_UPLOAD_GAP_MS = 45_000L
internal val REJECTED_LOG_STATUSES = setOf(400, 413, 422)
internal const val SEARCH_DEBOUNCE_MS = 300L
internal const val SEARCH_LIMIT = 10
/**
 * First entry of availableSources, and the last fallback when updateMood gets no source and the
 * server info names none.
 */
internal const val DEFAULT_SOURCE = "deezer"
/**
 * pollDownload checks at most DOWNLOAD_POLLS times, DOWNLOAD_POLL_MS apart, so 60 × 4s follows a
 * download for up to 240s; 12 queued polls in a row is about 48s.
 */
private const val DOWNLOAD_POLL_MS = 4_000L
private const val DOWNLOAD_POLLS = 60

// Unwrap an [ApiException]'s clean message, else the throwable's message.
internal fun Throwable.friendlyMessage(): String =
  when (this) {
    is ApiException -> message
    else -> message ?: "Something went wrong"
  }

// Builds a songId → Song lookup from one MoodDetail.
internal fun MoodDetail.songMap(): Map<String, Song> =
  songs.associate { it.song.id to it.song }

// Lookup table for song ids: every mood's songs plus the
// player's current / queue / history.
internal fun List<MoodDetail>.songMap(playback: PlaybackSnapshot?): Map<String, Song> {
  val out = mutableMapOf<String, Song>()
  // Later puts overwrite earlier ones with the same id, so the player's copies win over mood
  // details, and history is written last.
  for (d in this) out.putAll(d.songMap())
  playback?.current?.let { out[it.id] = it }
  playback?.queue?.forEach { out[it.id] = it }
  playback?.history?.forEach { out[it.id] = it }
  return out
}

/**
 * Four random Ints, each as unsigned hex padded to 8 characters, give 32 hex characters; for
 * example nextInt() = -1 becomes 4294967295, which is "ffffffff".
 */
internal fun newDeviceId(): String =
  buildString {
    repeat(4) { append(kotlin.random.Random.nextInt().toUInt().toString(16).padStart(8, '0')) }
  }

// Human label for a download slot's source.
fun sourceLabel(source: String) = if (source == "deezer") "Deezer" else "YouTube Music"

// Download-status key built from the source and the external id.
fun downloadKey(source: String, externalId: String) = "$source|$externalId"

// How often the player is asked for its position while something is loaded.
private const val PLAYER_POLL_MS = 500L
/**
 * At PLAYER_POLL_MS of 500, saving every 4 polls stores the playing position about every 2
 * seconds.
 */
private const val PLAYBACK_SAVE_TICKS = 4

/**
 * The client's state and every action on it. All work runs on one thread of [scope], so the
 * timeline fields below change one action at a time; the UI reads [state].
 */
class AppStore(
  internal val api: ApiClient,
  internal val storage: AppStorage,
  internal val player: AudioPlayer,
  internal val cache: AppCache,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
) {
  /**
   * Internal so that extension functions in this package, such as sleepCountdown, can update it;
   * the UI only sees the read-only state.
   */
  internal val _state = MutableStateFlow(AppState())
  val state: StateFlow<AppState> = _state.asStateFlow()

  val availableSources = listOf(DEFAULT_SOURCE, "youtube")

  /**
   * Incremented by each setSearchMood call and passed to LoadSearchTarget with that call's value.
   */
  internal var searchTargetGeneration = 0
  // The player's tracks in order: played ones, the current one at trackIndex, then the upcoming.
  internal var timelineSongs: List<Song> = emptyList()
  /**
   * Kept within timelineSongs.indices whenever timelineSongs is non-empty; the upcoming songs
   * start at trackIndex + 1.
   */
  internal var trackIndex = 0
  /**
   * Set by playSongs and togglePlayPause but not by restorePlayback, so reloadPlayer leaves a
   * restored, untouched queue alone.
   */
  internal var playbackStarted = false
  internal var lastLogUploadAttemptAt = 0L
  /**
   * Replaced only here at start and by saveSettings, which also persists it and copies its visible
   * fields into state.
   */
  private var settings = ClientSettings()
  /**
   * Latest MoodDetail per mood id; it feeds saveCache, offline fallback in playMood and the
   * shared-song check in dropMoodOffline.
   */
  private val details = mutableMapOf<String, MoodDetail>()
  /**
   * Each background loop has one Job field; startPolling, startReconnect and startLogUploads skip
   * while theirs is active, while searches and sleep countdowns cancel the old job first.
   */
  private var pollJob: Job? = null
  private var sleepJob: Job? = null
  private var searchJob: Job? = null
  private var reconnectJob: Job? = null
  private var logJob: Job? = null

  /**
   * Blank until start has loaded or generated the settings.
   */
  internal val deviceId: String get() = settings.deviceId

  /** Restores what the last run saved, then reconnects, uploads logs and resumes playback. */
  fun start() {
    AppLog.attach(storage, scope)
    settings = cache.loadSettings()
    // The first run creates a device id and persists it, so later runs reuse it.
    if (settings.deviceId.isBlank()) saveSettings(settings.copy(deviceId = newDeviceId()))
    AppLog.setCollecting(settings.diagnosticsEnabled)
    val cached = cache.load()
    cached.details.forEach { details[it.mood.id] = it }
    val playback = cache.loadPlayback()
    val session = cache.loadSession()
    player.setCrossfadeSeconds(settings.crossfadeSeconds)
    _state.update {
      it.copy(
        booting = false,
        authenticated = session != null,
        user = session?.user,
        serverUrl = session?.serverUrl ?: defaultServerUrl(),
        moods = cached.moods,
        knownSongs = cached.details.songMap(playback),
        downloads = storage.listDownloads().keys,
        pendingLogCount = AppLog.pendingCount(),
      ).withSettings(settings)
    }
    // Without a saved session, nothing is sent to the server and playback is not restored.
    if (session == null) return
    // The client gets its URL and token before any action below can call the server.
    api.baseUrl = session.serverUrl
    api.token = session.token
    AppLog.setOwner(session.user.name)
    // Kept as two separate actions, so a failing refresh or log upload still lets playback be
    // restored, and the other way round.
    act {
      refreshAllNow(userInitiated = false)
      bootstrapUploadLogs(this@AppStore)
      startLogUploads()
    }
    if (playback != null) act {
      restorePlayback(playback)
      bootstrapPlaybackWait(this@AppStore)
    }
  }

  fun signIn(serverUrl: String, username: String, password: String) = act {
    SignIn(this@AppStore, serverUrl, username, password).run()
    startLogUploads()
  }

  // ---- Moods ----

  internal suspend fun refreshAllNow(userInitiated: Boolean) {
    _state.update { it.copy(loading = true) }
    try {
      val info = api.serverInfo()
      val moods = api.moods()
      _state.update { it.copy(serverInfo = info, moods = moods, offline = false) }
      saveCache()
      // Kept-offline moods get their new songs whenever the network is unmetered.
      if (isUnmeteredNetwork) act { moods.filter { it.id in settings.offlineMoods }.forEach { keepOffline(it.id, onlyMissing = true) } }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      // A server that answers is online; one that no longer knows the token asks for a new sign-in.
      _state.update { it.copy(offline = t !is ApiException, authenticated = it.authenticated && (t as? ApiException)?.status != 401) }
      if (t !is ApiException) startReconnect()
      if (!_state.value.authenticated) cache.saveSession(null)
      // A background refresh that fails for network reasons stays silent, since the reconnect loop
      // keeps retrying.
      if (userInitiated || t is ApiException) message(t)
    } finally {
      _state.update { it.copy(loading = false) }
    }
  }

  // Retries with a doubling wait, from RECONNECT_INITIAL_MS up to RECONNECT_MAX_MS, until online.
  private fun startReconnect() {
    if (reconnectJob?.isActive == true) return
    reconnectJob = scope.launch {
      var wait = RECONNECT_INITIAL_MS
      // The wait comes before each retry, and the loop ends once a refresh leaves offline false.
      while (_state.value.offline) {
        delay(wait)
        // Waits run 15s, 30s, 60s, 120s, 240s, then 300s for every later retry.
        wait = (wait * 2).coerceAtMost(RECONNECT_MAX_MS)
        RefreshAllNow(this@AppStore).run()
      }
    }
  }

  /**
   * A known mood is replaced where it stands in the list and a new one is appended; its songs
   * override any same ids in knownSongs.
   */
  internal fun applyMoodDetail(detail: MoodDetail) {
    details[detail.mood.id] = detail
    _state.update { s ->
      s.copy(
        moods = if (s.moods.any { it.id == detail.mood.id }) s.moods.map { if (it.id == detail.mood.id) detail.mood else it } else s.moods + detail.mood,
        selectedMood = if (s.selectedMood?.mood?.id == detail.mood.id) detail else s.selectedMood,
        knownSongs = s.knownSongs + detail.songMap(),
        // Search rows show the downloads of the mood they add to, not those of every mood.
        searchDownloads = if (detail.mood.id == searchMood()?.id) detail.downloads.associateBy { downloadKey(it.source, it.externalId) } else s.searchDownloads,
      )
    }
    // Every detail rewrites the whole cache, so both the details map and state.moods must already
    // be current.
    saveCache()
  }

  /**
   * Takes moods from state and details from the map, so callers update both before saving.
   */
  private fun saveCache() = cache.save(CachedState(moods = _state.value.moods, details = details.values.toList()))

  fun createMood(
    name: String,
    description: String?,
    genres: List<String>,
    query: String?,
    source: String,
    collectionPercent: Int,
    recommendationCount: Int,
    recommendationRotationPlays: Int,
    refreshHours: Int,
  ) = act {
    // The flag is cleared in finally even when the request throws; the exception then reaches act,
    // which shows it.
    _state.update { it.copy(saving = true) }
    try {
      val detail = api.createMood(
        CreateMoodRequest(name, description, query, genres, source, collectionPercent, recommendationCount, recommendationRotationPlays, refreshHours),
      )
      applyMoodDetail(detail)
      message("Created ${detail.mood.name}")
    } finally {
      _state.update { it.copy(saving = false) }
    }
  }

  /** Opens a mood: its cached detail at once, the server's when it answers. */
  fun selectMood(id: String) = act {
    // The cached detail shows at once and may be null for a mood never opened.
    _state.update { it.copy(selectedMood = details[id], screen = Screen.MoodDetail) }
    val detail = try {
      api.mood(id)
    } catch (t: Throwable) {
      // A server error, or a failure with nothing cached, becomes an error message; a network
      // failure with a cached copy leaves that copy without a message.
      if (t is ApiException || details[id] == null) throw t else return@act
    }
    // Needed because applyMoodDetail only replaces selectedMood when one with the same id is
    // already selected, which is not the case when nothing was cached.
    _state.update { it.copy(selectedMood = detail) }
    applyMoodDetail(detail)
  }

  fun updateMood(mood: Mood, payload: UpdateMoodRequest) = act {
    _state.update { it.copy(saving = true) }
    try {
      applyMoodDetail(api.updateMood(mood.id, payload))
      message("Saved")
    } finally {
      _state.update { it.copy(saving = false) }
    }
  }

  /** Saves the search target mood; a null source means the server's default source. */
  fun updateMood(name: String, description: String?, source: String?) {
    // Applies to the search target mood, or to the first mood when no target matches, and does
    // nothing when there are no moods.
    val mood = searchMood() ?: return
    updateMood(mood, UpdateMoodRequest(name = name, description = description, source = source ?: _state.value.serverInfo?.defaultSource ?: DEFAULT_SOURCE))
  }

  fun saveMood(
    detail: MoodDetail,
    name: String,
    description: String?,
    genres: List<String>,
    query: String?,
    source: String,
    collectionPercent: Int,
    recommendationCount: Int,
    rotationPlays: Int,
    refreshHours: Int,
  ) = act {
    SaveMood(this@AppStore, detail, name, description, query, genres, source, collectionPercent, recommendationCount, rotationPlays, refreshHours).run()
  }

  /**
   * Saves to the selected mood's detail with the given mood's values; does nothing when no mood is
   * selected.
   */
  fun saveOfflineMood(mood: Mood) {
    val detail = _state.value.selectedMood ?: return
    saveMood(
      detail, mood.name, mood.description, mood.genres, mood.query, mood.source,
      mood.collectionPercent, mood.recommendationCount, mood.recommendationRotationPlays, mood.refreshHours,
    )
  }

  fun regenerateMoodRecommendations(mood: Mood) = act {
    _state.update { it.copy(rotatingPicks = true) }
    try {
      val rotation = api.rotateRecommendations(mood.id)
      applyMoodDetail(rotation.detail)
      // A rotation that reports an error shows it as an error, and otherwise the count of new
      // picks.
      rotation.error?.let { message(it, error = true) } ?: message("${rotation.rotated} new recommendations")
    } finally {
      _state.update { it.copy(rotatingPicks = false) }
    }
  }

  fun refreshMoods() = act {
    _state.update { it.copy(discovering = true) }
    try {
      val moods = api.refreshDueMoods()
      _state.update { it.copy(moods = moods) }
      saveCache()
      // If this refetch fails, the refresh above stays applied and saved, but the success message
      // is skipped.
      _state.value.selectedMood?.let { applyMoodDetail(api.mood(it.mood.id)) }
      message("Due moods refreshed")
    } finally {
      _state.update { it.copy(discovering = false) }
    }
  }

  fun deleteMood(id: String) = act {
    // The server deletes first; if it throws, no local data changes.
    api.deleteMood(id)
    details.remove(id)
    // Leaves the mood screen and clears the selection whichever mood was open.
    _state.update { s -> s.copy(moods = s.moods.filter { it.id != id }, selectedMood = null, screen = Screen.Moods) }
    saveCache()
    // Drops the id from kept-offline moods, but leaves its downloaded files in place.
    if (id in settings.offlineMoods) saveSettings(settings.copy(offlineMoods = settings.offlineMoods - id))
    message("Mood deleted")
  }

  // ---- Navigation ----

  fun navigate(screen: Screen) = _state.update { s ->
    s.copy(
      screen = screen,
      searchReturn = if (screen == Screen.Search && s.screen != Screen.Search) s.screen else s.searchReturn,
      nowPlayingReturn = if (screen == Screen.NowPlaying && s.screen != Screen.NowPlaying) s.screen else s.nowPlayingReturn,
      pendingLogCount = AppLog.pendingCount(),
    )
  }

  /**
   * NowPlaying and Search go back to where they were opened from; MoodSettings and Downloads have
   * fixed parents; every other screen goes to Moods.
   */
  fun back() = navigate(
    when (_state.value.screen) {
      Screen.NowPlaying -> _state.value.nowPlayingReturn
      Screen.Search -> _state.value.searchReturn
      Screen.MoodSettings -> Screen.MoodDetail
      Screen.Downloads -> Screen.Settings
      else -> Screen.Moods
    },
  )

  fun openNowPlaying() = navigate(Screen.NowPlaying)

  fun openDownloads() = navigate(Screen.Downloads)

  fun openSearch(moodId: String) {
    navigate(Screen.Search)
    setSearchMood(moodId)
  }

  // ---- Search ----

  private fun searchMood(): Mood? = _state.value.let { s -> s.moods.firstOrNull { it.id == s.searchTargetMoodId } ?: s.moods.firstOrNull() }

  fun setSearchMood(id: String) = act {
    // The counter changes before state so that LoadSearchTarget gets this call's generation.
    val generation = ++searchTargetGeneration
    _state.update { it.copy(searchTargetMoodId = id) }
    LoadSearchTarget(this@AppStore, id, generation).run()
  }

  fun setSearchQuery(query: String) {
    // The query updates at once for the text field; the search job swap happens later inside the
    // action.
    _state.update { it.copy(searchQuery = query) }
    act {
      searchJob?.cancel()
      // A blank query cancels any pending search and clears results instead of searching.
      searchJob = if (query.isBlank()) null else scope.launch { RunSearch(this@AppStore, query, debounce = true).run() }
      if (query.isBlank()) _state.update { it.copy(searchResults = emptyList()) }
    }
  }

  fun performSearch() = act {
    searchJob?.cancel()
    // Runs without the debounce and cancels any debounced search still waiting.
    searchJob = scope.launch { RunSearch(this@AppStore, _state.value.searchQuery, debounce = false).run() }
  }

  fun addSearchResult(result: SearchResult) {
    // The target mood is fixed when the call is made, not when the action runs.
    val moodId = searchMood()?.id ?: return
    act { addSearchResult(result, this@AppStore, moodId) }
  }

  fun addFromPlatformLink(url: String) {
    val moodId = searchMood()?.id ?: return
    act {
      val response = api.addSong(moodId, url = url.trim())
      applyMoodDetail(response.detail)
      val name = response.detail.mood.name
      // Follows the last active download in the response, if there is one.
      if (response.downloading) response.detail.downloads.lastOrNull { it.active }?.let { pollDownload(moodId, downloadKey(it.source, it.externalId)) }
      // For example, added gives "Added to …"; not added but downloading gives "Downloading for
      // …"; neither gives "Already in …".
      message(if (response.added) "Added to $name" else if (response.downloading) "Downloading for $name" else "Already in $name")
    }
  }

  /** Follows one download in the mood's detail until it is no longer queued or downloading. */
  internal fun pollDownload(moodId: String, key: String) {
    scope.launch {
      var queuedPolls = 0
      repeat(DOWNLOAD_POLLS) {
        delay(DOWNLOAD_POLL_MS)
        // A failed fetch skips this poll but still uses up one of the DOWNLOAD_POLLS.
        val detail = runCatching { api.mood(moodId) }.getOrNull() ?: return@repeat
        applyMoodDetail(detail)
        // The loop stops once the download is gone from the detail or is no longer active.
        val status = detail.downloads.firstOrNull { downloadKey(it.source, it.externalId) == key } ?: return@launch
        if (!status.active) return@launch
        // The count only grows while the state stays "queued"; any other state resets it to 0.
        queuedPolls = if (status.state == "queued") queuedPolls + 1 else 0
        if (queuedPolls >= PROGRESS_POLL_TICKS) {
          // Marks the failure only in local searchDownloads; the next applyMoodDetail for the
          // search mood replaces searchDownloads and drops this mark.
          _state.update { it.copy(searchDownloads = it.searchDownloads + (key to status.copy(state = "failed", error = "never started"))) }
          return@launch
        }
      }
    }
  }

  // ---- Playback ----

  fun playMood(id: String) = act {
    val session = try {
      api.startSession(id)
    } catch (t: Throwable) {
      // Without the server, the mood's downloaded songs still play.
      val local = details[id]?.songs.orEmpty().map { it.song }.filter { storage.downloadPath(it.id) != null }
      // Server errors, cancellation, or having no downloaded songs rethrow; otherwise a local
      // Session is built from the downloaded songs only.
      if (t is ApiException || t is CancellationException || local.isEmpty()) throw t
      Session("offline", id, local)
    }
    // The queue label is the mood's name, or empty when the mood is not in the list.
    _state.update { s -> s.copy(session = session, queueSource = s.moods.firstOrNull { it.id == id }?.name.orEmpty(), queueShuffle = false) }
    playSongs(session.songs, 0)
  }

  private fun playSongs(songs: List<Song>, index: Int) {
    // The guard is needed because coerceIn on an empty range throws; an empty list leaves playback
    // as it was.
    if (songs.isEmpty()) return
    timelineSongs = songs
    // For example, index 5 on 3 songs becomes 2.
    trackIndex = index.coerceIn(songs.indices)
    playbackStarted = true
    applyTimelineState()
    player.setQueue(tracks(), trackIndex)
    syncPlayer()
    startPolling()
  }

  private suspend fun restorePlayback(snapshot: PlaybackSnapshot) {
    // The timeline is rebuilt as history + current + queue, so trackIndex = history.size points at
    // current.
    timelineSongs = snapshot.history + listOfNotNull(snapshot.current) + snapshot.queue
    if (timelineSongs.isEmpty()) return
    // For example, 3 history songs, no current and 2 queued give trackIndex 3, the first queued
    // song; with no current and no queue it is coerced to the last song, 2.
    trackIndex = snapshot.history.size.coerceAtMost(timelineSongs.lastIndex)
    _state.update { it.copy(session = snapshot.session, positionSeconds = snapshot.positionSeconds) }
    applyTimelineState()
    try {
      player.setQueue(tracks(), trackIndex, snapshot.positionSeconds)
      // A restored queue is loaded paused, so starting the app never resumes sound by itself.
      player.pause()
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      // A failed restore is only logged; the timeline state stays, and togglePlayPause can load
      // the player later.
      AppLog.warn("player", "Could not restore playback", t)
    }
  }

  private fun track(song: Song): PlaybackTrack {
    val path = storage.downloadPath(song.id)
    // The gain is only sent when normalization is on, so toggling it needs reloadPlayer to reach
    // tracks already queued.
    val gain = song.gainDb.takeIf { _state.value.normalizationEnabled }
    // A downloaded file is used if there is one; otherwise the song streams from the server.
    return PlaybackTrack(song, path ?: api.streamUrl(song.id), local = path != null, gainDb = gain)
  }

  private fun tracks() = timelineSongs.map(::track)

  /**
   * Only the shown history is capped at MAX_HISTORY; timelineSongs itself keeps every earlier
   * song.
   */
  internal fun applyTimelineState() {
    _state.update {
      it.copy(
        current = timelineSongs.getOrNull(trackIndex),
        queue = timelineSongs.drop(trackIndex + 1),
        history = timelineSongs.take(trackIndex).takeLast(MAX_HISTORY),
        knownSongs = it.knownSongs + timelineSongs.associateBy { song -> song.id },
      )
    }
  }

  // Reads the player back into the timeline and the state, and saves where playback stands.
  private fun syncPlayer() {
    // The player's index wins over trackIndex, coerced into range in case the player reports one
    // outside the timeline.
    if (timelineSongs.isNotEmpty()) trackIndex = player.currentIndex().coerceIn(timelineSongs.indices)
    applyTimelineState()
    _state.update { it.copy(playing = player.isPlaying, positionSeconds = player.positionSeconds(), durationSeconds = player.durationSeconds()) }
    savePlayback()
  }

  /**
   * Builds the snapshot from state, so applyTimelineState must have run since the last timeline
   * change.
   */
  private fun savePlayback() = _state.value.let {
    cache.savePlayback(PlaybackSnapshot(it.current, it.queue, it.history, it.positionSeconds, it.session))
  }

  internal fun startPolling() {
    if (pollJob?.isActive == true) return
    pollJob = scope.launch {
      var ticks = 0
      while (isActive) {
        delay(PLAYER_POLL_MS)
        try {
          // When the last track finishes without sleep-at-end, nothing happens, and the player
          // stays finished.
          if (player.isFinished && (_state.value.sleepAtTrackEnd || trackIndex + 1 < timelineSongs.size)) {
            if (_state.value.sleepAtTrackEnd) {
              // Sleeping after this track: back to its start, paused, instead of moving on.
              _state.update { it.copy(sleepAtTrackEnd = false) }
              player.seekTo(0.0)
              player.pause()
            } else {
              player.skipToNext()
            }
            syncPlayer()
          }
        } catch (e: CancellationException) {
          throw e
        } catch (t: Throwable) {
          // A failing advance becomes a message, and the loop keeps polling.
          message(t)
        }
        _state.update {
          it.copy(
            playing = player.isPlaying,
            positionSeconds = player.positionSeconds(),
            durationSeconds = player.durationSeconds().takeIf { d -> d > 0.0 } ?: it.durationSeconds,
          )
        }
        // The position is saved every PLAYBACK_SAVE_TICKS polls; pauses, seeks and track changes save at once.
        if (player.isPlaying && ++ticks % PLAYBACK_SAVE_TICKS == 0) savePlayback()
      }
    }
  }

  fun togglePlayPause() = act {
    // Nothing happens when the timeline is empty, apart from the sync below.
    if (player.isPlaying) {
      player.pause()
    } else if (timelineSongs.isNotEmpty()) {
      player.resume()
      // A player with nothing loaded, or at the end, starts the current song again.
      if (!player.isPlaying) {
        // An empty player is loaded from the timeline at the saved position; a finished one
        // restarts the current song at 0, and otherwise it plays from the saved position.
        if (player.queueSize() == 0) player.setQueue(tracks(), trackIndex, _state.value.positionSeconds)
        else player.playIndex(trackIndex, if (player.isFinished) 0.0 else _state.value.positionSeconds)
      }
      playbackStarted = true
      startPolling()
    }
    syncPlayer()
  }

  fun skip() = act {
    player.skipToNext()
    syncPlayer()
  }

  fun previous() = act {
    player.skipToPrevious()
    syncPlayer()
  }

  fun seekTo(seconds: Double) = act {
    player.seekTo(seconds)
    syncPlayer()
  }

  /**
   * Asks the player directly; nothing in state tracks it.
   */
  fun canSeek() = player.canSeek

  // Plays the songs again from the same place, so that a changed setting reaches the player.
  private fun reloadPlayer() {
    // Does nothing before playback starts or with an empty timeline; a paused player is paused
    // again after the reload.
    if (!playbackStarted || timelineSongs.isEmpty()) return
    val wasPlaying = player.isPlaying
    player.setQueue(tracks(), trackIndex, player.positionSeconds())
    if (!wasPlaying) player.pause()
  }

  // ---- Queue: indices count the upcoming songs, which follow the current one in the player ----

  fun moveInQueue(fromIndex: Int, toIndex: Int) = act {
    // For example, with trackIndex 2, fromIndex 0 is the timeline's song 3; out-of-range indices
    // are ignored.
    val upcoming = timelineSongs.drop(trackIndex + 1).toMutableList()
    if (fromIndex !in upcoming.indices || toIndex !in upcoming.indices) return@act
    upcoming.add(toIndex, upcoming.removeAt(fromIndex))
    reorderUpcoming(upcoming)
  }

  // Moves the player's upcoming tracks one by one into [order], without stopping the current one.
  private fun reorderUpcoming(order: List<Song>) {
    // The order must be a reordering of the current upcoming songs, since indexOf finds the first
    // equal song and a missing one gives -1.
    val base = trackIndex + 1
    val working = timelineSongs.drop(base).toMutableList()
    order.forEachIndexed { i, song ->
      val j = working.indexOf(song)
      // For example, working [A, B, C] and order [C, A, B]: C moves from 2 to 0, giving [C, A, B],
      // and the player gets one move (base+2 → base+0); A and B are then in place.
      if (j != i) {
        working.add(i, working.removeAt(j))
        player.moveInQueue(base + j, base + i)
      }
    }
    timelineSongs = timelineSongs.take(base) + working
    syncPlayer()
  }

  fun removeFromQueue(index: Int) = act {
    // For example, with trackIndex 2, index 0 removes timeline song 3; the player is changed
    // before the timeline to keep both indices aligned.
    val at = trackIndex + 1 + index
    if (at !in timelineSongs.indices) return@act
    player.removeAt(at)
    timelineSongs = timelineSongs.filterIndexed { i, _ -> i != at }
    syncPlayer()
  }

  fun playQueueIndex(index: Int) = act {
    val at = trackIndex + 1 + index
    if (at !in timelineSongs.indices) return@act
    player.playIndex(at)
    syncPlayer()
    // Polling starts again in case the loop had not been started yet.
    startPolling()
  }

  fun playNextFromSong(song: Song) = act {
    val upcoming = timelineSongs.drop(trackIndex + 1)
    if (song !in upcoming) return@act
    // The chosen song goes to the front of the upcoming songs; subtracting it removes only its
    // first occurrence.
    reorderUpcoming(listOf(song) + (upcoming - song))
  }

  /** Starts a new queue of [queueIds], playing from [startSongId]. */
  fun setQueue(queueIds: List<String>, startSongId: String?, shuffle: Boolean, source: String) = act {
    val known = _state.value.knownSongs
    // Ids missing from knownSongs are dropped silently; a start id that is not found plays from 0.
    val songs = queueIds.mapNotNull { known[it] }
    val start = songs.indexOfFirst { it.id == startSongId }.coerceAtLeast(0)
    // The order of queueIds is kept, and shuffle is only recorded; if no id is known, only these
    // two fields change.
    _state.update { it.copy(queueShuffle = shuffle, queueSource = source) }
    playSongs(songs, start)
  }

  /** Shuffling reorders the upcoming songs at random; turning it off keeps their order. */
  fun setQueueShuffle(enabled: Boolean) = act {
    // Turning shuffle off leaves the upcoming songs in their current, shuffled order.
    if (enabled) reorderUpcoming(timelineSongs.drop(trackIndex + 1).shuffled())
    _state.update { it.copy(queueShuffle = enabled) }
  }

  fun addCurrentToMood(moodId: String?) = act {
    val current = _state.value.current ?: return@act
    addCurrentToMood(moodId, _state.value.session, this@AppStore, current)
  }

  // ---- Sleep timer ----

  fun setSleepTimer(minutes: Int?) = act {
    sleepJob?.cancel()
    val seconds = minutes?.let { it * 60L }
    // For example, 15 minutes gives 900 seconds, and null clears any timer; when the player
    // handles the timer itself, no countdown job runs and the shown seconds stay put.
    val handled = player.scheduleSleepTimer(seconds)
    _state.update { it.copy(sleepTimerRemainingSeconds = seconds, sleepAtTrackEnd = false) }
    // The one-element array is the countdown's mutable remaining-seconds cell.
    if (seconds != null && !handled) sleepJob = scope.launch { sleepCountdown(this, longArrayOf(seconds)) }
  }

  fun setSleepAfterTrack() = act {
    sleepJob?.cancel()
    // Clears any timer in the player; the polling loop checks the flag when the track finishes.
    player.scheduleSleepTimer(null)
    _state.update { it.copy(sleepAtTrackEnd = true, sleepTimerRemainingSeconds = null) }
  }

  internal fun endSleepTimer() {
    player.pause()
    _state.update { it.copy(playing = false, sleepTimerRemainingSeconds = null) }
    savePlayback()
  }

  // ---- Offline ----

  fun downloadMoodOffline(mood: Mood) = act {
    // The setting is saved first, so later unmetered refreshes keep topping the mood up even if
    // this download fails.
    saveSettings(settings.copy(offlineMoods = settings.offlineMoods + mood.id))
    keepOffline(mood.id, onlyMissing = false)
  }

  // Downloads the mood's songs that are not on this device; with onlyMissing, a mood with none missing stays quiet.
  private suspend fun keepOffline(id: String, onlyMissing: Boolean) {
    // A failed fetch throws out of keepOffline, and no download starts.
    val detail = api.mood(id)
    applyMoodDetail(detail)
    DownloadMoodOffline(this, detail.songs.map { it.song }, OFFLINE_PARALLEL, DOWNLOAD_ATTEMPTS, onlyMissing).run()
  }

  fun dropMoodOffline(mood: Mood) = act {
    saveSettings(settings.copy(offlineMoods = settings.offlineMoods - mood.id))
    // Computed after this mood is removed, so songs shared with another kept mood stay; only kept
    // moods found in details protect their songs.
    val stillKept = settings.offlineMoods.flatMap { id -> details[id]?.songs.orEmpty().map { it.song.id } }.toSet()
    details[mood.id]?.songs?.filter { it.song.id !in stillKept }?.forEach { storage.deleteDownload(it.song.id) }
    refreshDownloads()
    message("${mood.name} is no longer kept offline")
  }

  fun removeDownload(songId: String) = act {
    storage.deleteDownload(songId)
    refreshDownloads()
  }

  fun clearDownloads() = act {
    storage.listDownloads().keys.forEach(storage::deleteDownload)
    refreshDownloads()
    message("Downloads cleared")
  }

  // Reads back which songs are on this device.
  internal fun refreshDownloads() = _state.update { it.copy(downloads = storage.listDownloads().keys) }

  /**
   * Reads storage directly each time it is called.
   */
  fun storageBytes(): Long = storage.storageUsedBytes()

  // ---- Settings and diagnostics ----

  private fun saveSettings(next: ClientSettings) {
    // The field changes first so that actions running later see the new value, then it is
    // persisted and copied into state.
    settings = next
    cache.saveSettings(next)
    _state.update { it.withSettings(next) }
  }

  /**
   * Copies only the visible settings; deviceId stays out of state.
   */
  private fun AppState.withSettings(s: ClientSettings) = copy(
    offlineMoods = s.offlineMoods,
    normalizationEnabled = s.normalizationEnabled,
    crossfadeSeconds = s.crossfadeSeconds,
    diagnosticsEnabled = s.diagnosticsEnabled,
  )

  fun setNormalizationEnabled(enabled: Boolean) = act {
    saveSettings(settings.copy(normalizationEnabled = enabled))
    // Reloads so that queued tracks get or lose their gain.
    reloadPlayer()
  }

  fun setCrossfadeSeconds(seconds: Int) = act {
    // The player gets the new crossfade at once, without reloading the queue.
    player.setCrossfadeSeconds(seconds)
    saveSettings(settings.copy(crossfadeSeconds = seconds))
  }

  fun supportsCrossfade() = player.supportsCrossfade

  fun setDiagnosticsEnabled(enabled: Boolean) = act {
    AppLog.setCollecting(enabled)
    saveSettings(settings.copy(diagnosticsEnabled = enabled))
    // Turning it on asks the server again whether it takes logs.
    if (enabled) _state.update { it.copy(logUploadSupported = true) }
  }

  fun sendLogsNow() = act { uploadLogs(userInitiated = true) }

  fun clearLocalLogs() = act {
    AppLog.clear()
    // The owner is set again after clearing.
    AppLog.setOwner(_state.value.user?.name)
    _state.update { it.copy(pendingLogCount = AppLog.pendingCount()) }
  }

  internal suspend fun uploadLogs(userInitiated: Boolean = false) =
    UploadLogs(this, userInitiated, LOG_BATCH_SIZE, LOG_MIN_UPLOAD_GAP_MS).run()

  // Uploads every LOG_UPLOAD_INTERVAL_MS while signed in.
  private fun startLogUploads() {
    // Only one loop runs, and only while signed in; each pass waits the full interval before
    // uploading and then refreshes the pending count.
    if (logJob?.isActive == true || !_state.value.authenticated) return
    logJob = scope.launch {
      while (isActive) {
        delay(LOG_UPLOAD_INTERVAL_MS)
        uploadLogs()
        _state.update { it.copy(pendingLogCount = AppLog.pendingCount()) }
      }
    }
  }

  // ---- Messages ----

  internal fun message(t: Throwable) {
    AppLog.warn("store", t.friendlyMessage(), t)
    message(t.friendlyMessage(), error = true)
  }

  /**
   * The id grows on every message, so the same text shown twice still counts as a new message.
   */
  internal fun message(text: String, error: Boolean = false) =
    _state.update { it.copy(message = text, messageIsError = error, messageId = it.messageId + 1) }

  // Runs an action on the store's thread; a failure becomes an error message.
  private fun act(block: suspend CoroutineScope.() -> Unit) {
    scope.launch {
      try {
        block()
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        message(t)
      }
    }
  }
}
