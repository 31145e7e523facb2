package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun rememberSkipPrevious(): ImageVector = Icons.Rounded.SkipPrevious

@Composable
fun rememberSkipNext(): ImageVector = Icons.Rounded.SkipNext

@Composable
fun NowPlayingHeader(store: AppStore, song: Song) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Text("Now playing", style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth())
        Cover(store, song.id, Modifier.widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f), sizePx = 640)
    }
}

@Composable
fun NowPlayingSongInfo(song: Song, quality: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(song.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(song.subtitle, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(quality, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Add to mood (to the session's mood directly when there is one), the queue, and the sleep timer. */
@Composable
fun NowPlayingActions(
    state: AppState,
    store: AppStore,
    onAddCurrentToMood: () -> Unit,
    onShowQueue: () -> Unit,
    onShowSleepMenu: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        IconButton(onClick = { if (state.session != null) store.addCurrentToMood(null) else onAddCurrentToMood() }) {
            Icon(Icons.Default.Bookmark, contentDescription = "Add to mood")
        }
        IconButton(onClick = onShowQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Queue") }
        IconButton(onClick = onShowSleepMenu) { SleepTimerIcon(state)() }
    }
}

@Composable
fun SleepTimerStatus(state: AppState) {
    val remaining = state.sleepTimerRemainingSeconds ?: return
    Text("Sleep in ${formatDuration(remaining.toInt())}", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.primary)
}

@Composable
fun QueueHeader(state: AppState) {
    SectionHeader("Up next · ${state.queue.size}")
}

@Composable
fun QueueRow(index: Int, item: Song, store: AppStore) {
    Row(
        Modifier.fillMaxWidth().clickable { store.playQueueIndex(index) }.padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Cover(store, item.id, Modifier.size(40.dp), sizePx = 96)
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.artist, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        Text(formatDuration(item.duration), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
