/*
 * Shows the now-playing view for a snapshot of AppState and hands user actions to AppStore instead
 * of changing state itself. NowPlayingScreen builds one scrolling column with header, song info,
 * progress, controls, actions, sleep status and a short queue preview. Three local flags open the
 * sleep menu, the queue dialog and the mood picker. SleepTimerMenu offers fixed durations, plus a
 * turn-off entry while any sleep mode is active.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.sourceLabel

@Composable
fun NowPlayingScreen(state: AppState, store: AppStore) {
    // With no current song the screen returns early and shows only EmptyState, so none of the
    // menus or dialogs below are created.
    val song = state.current ?: return EmptyState("Nothing playing", "Pick a mood and press play.", Modifier.fillMaxSize())
    var sleepMenu by remember { mutableStateOf(false) }
    var queueOpen by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    // This is keyed on song.id, so any drag position held here resets to null when the track
    // changes.
    val dragProgress = remember(song.id) { mutableStateOf<Float?>(null) }
    // This is the fraction of the track played, clamped to 0..1. For example, 45 s of 180 s gives
    // 0.25, and a zero duration gives 0 instead of dividing by zero.
    val progress = if (state.durationSeconds > 0.0) {
        (state.positionSeconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
    } else {
        0f
    }
    // This builds a secondary line such as a source label followed by " · 320 kbps · offline". The
    // bit rate is left out when it is not positive.
    val quality = buildString {
        append(sourceLabel(song.source))
        if (song.bitRate > 0) append(" · ").append(song.bitRate).append(" kbps")
        if (song.id in state.downloads) append(" · offline")
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { NowPlayingHeader(store, song) }
        item { NowPlayingSongInfo(song, quality) }
        item { NowPlayingProgressItem(progress, store, state, dragProgress = dragProgress)(this) }
        item { with(PlaybackControlsRow(store, state)) { PlaybackControlsRow() } }
        item { NowPlayingActions(state, store, onAddCurrentToMood = { picker = true }, onShowQueue = { queueOpen = true }, onShowSleepMenu = { sleepMenu = true }) }
        // Sleep at track end takes precedence, so the countdown status shows only when that flag
        // is off and a remaining time exists.
        if (state.sleepAtTrackEnd) item { Text("Sleep after track", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.primary) } else if (state.sleepTimerRemainingSeconds != null) item { SleepTimerStatus(state) }
        if (song.id in state.downloads) item { Text("Available offline", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item { QueueHeader(state) }
        // Only the first ten queued songs are listed inline, each keyed by its id with an "np-"
        // prefix.
        if (state.queue.isEmpty()) item { Text("Queue is empty", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) } else itemsIndexed(state.queue.take(10), key = { _, item -> "np-${item.id}" }) { index, item -> QueueRow(index, item, store) }
    }
    // The menu and dialogs are placed after the column and follow the local flags, and each
    // dismiss callback clears its own flag.
    SleepTimerMenu(expanded = sleepMenu, onDismiss = { sleepMenu = false }, state = state, store = store)
    if (queueOpen) QueueDialog(state, store) { queueOpen = false }
    // Choosing a mood closes the picker first, then asks the store to add the current song to that
    // mood.
    if (picker) MoodPickerDialog(state.moods, state.session?.moodId, { picker = false }) { mood -> picker = false; store.addCurrentToMood(mood.id) }
}

@Composable
fun SleepTimerMenu(expanded: Boolean, onDismiss: () -> Unit, state: AppState, store: AppStore) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(text = { Text("After this track") }, onClick = { onDismiss(); store.setSleepAfterTrack() })
        // Each preset closes the menu first, then starts a timer of that many minutes.
        listOf(15, 30, 45, 60, 90).forEach { minutes -> DropdownMenuItem(text = { Text("$minutes minutes") }, onClick = { onDismiss(); store.setSleepTimer(minutes) }) }
        if (state.sleepTimerRemainingSeconds != null || state.sleepAtTrackEnd) {
            HorizontalDivider()
            // Passing null to setSleepTimer is how this menu turns sleep off.
            DropdownMenuItem(text = { Text("Turn off") }, onClick = { onDismiss(); store.setSleepTimer(null) })
        }
    }
}
