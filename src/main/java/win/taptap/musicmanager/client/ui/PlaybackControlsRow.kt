/*
 * Lays out three icon buttons in one full-width row, and each click goes straight to an AppStore
 * method through a method reference. The AppState given at construction is used only by the middle
 * button's icon.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/**
 * The centered transport row:
 * [⏮ previous] [⏯ play/pause] [⏭ next], spaced evenly across the full width.
 */
class PlaybackControlsRow(private val store: AppStore, private val state: AppState) {
    /**
     * Declared as a LazyItemScope extension, so a caller needs both an instance of this class and
     * a lazy list item scope in scope, though the body uses nothing from that receiver.
     */
    @Composable
    fun LazyItemScope.PlaybackControlsRow() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = store::previous, modifier = Modifier.size(52.dp)) {
                Icon(rememberSkipPrevious(), contentDescription = "Previous track")
            }
            // The middle button is 76.dp against 52.dp for the side buttons;
            // NowPlayingPlayPauseIcon is called with state and its result invoked at once on every
            // recomposition.
            IconButton(onClick = store::togglePlayPause, modifier = Modifier.size(76.dp)) {
                NowPlayingPlayPauseIcon(state)()
            }
            IconButton(onClick = store::skip, modifier = Modifier.size(52.dp)) {
                Icon(rememberSkipNext(), contentDescription = "Next track")
            }
        }
    }
}
