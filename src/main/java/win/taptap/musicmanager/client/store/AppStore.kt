package win.taptap.musicmanager.client.store

import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.data.PlaybackSnapshot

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

private const val OFFLINE_PARALLEL = 3
private const val LOG_BATCH_SIZE = 100
private const val LOG_UPLOAD_INTERVAL_MS = 60_000L
private const val LOG_MIN_UPLOAD_GAP_MS = 45_000L
internal val REJECTED_LOG_STATUSES = setOf(400, 413, 422)
private const val SEARCH_DEBOUNCE_MS = 300L
private const val SEARCH_LIMIT = 10
/**
 * sourceLabel maps this exact string to "Deezer"; any other source is labelled YouTube Music.
 */
private const val DEFAULT_SOURCE = "deezer"
private const val DOWNLOAD_POLL_MS = 4_000L
/**
 * At 4s per poll, 60 polls span 240s.
 */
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
  // Later puts overwrite earlier ones, so the player's current, queue and history entries replace
  // mood entries with the same id.
  val out = mutableMapOf<String, Song>()
  for (d in this) out.putAll(d.songMap())
  playback?.current?.let { out[it.id] = it }
  playback?.queue?.forEach { out[it.id] = it }
  playback?.history?.forEach { out[it.id] = it }
  return out
}

internal fun newDeviceId(): String =
  buildString {
    // Four random 32-bit values, each padded to 8 hex digits (e.g. 255 → "000000ff"), give a
    // 32-character id.
    repeat(4) { append(kotlin.random.Random.nextInt().toUInt().toString(16).padStart(8, '0')) }
  }

// Human label for a download slot's source.
fun sourceLabel(source: String) = if (source == "deezer") "Deezer" else "YouTube Music"

// Download-status key built from the source and the external id.
fun downloadKey(source: String, externalId: String) = "$source|$externalId"
