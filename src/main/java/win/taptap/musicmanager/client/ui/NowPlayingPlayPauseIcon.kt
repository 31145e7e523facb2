/*
 * Shows the now-playing control icon at 52 dp, choosing a rounded pause symbol while the shared
 * AppState reports playback and a play arrow otherwise.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import win.taptap.musicmanager.client.store.AppState

internal class NowPlayingPlayPauseIcon(
    private val state: AppState,
) {
    @Composable
    operator fun invoke() {
        // The image and the contentDescription both read state.playing, so they always change
        // together on recomposition.
        Icon(
            if (state.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = if (state.playing) "Pause" else "Play",
            modifier = Modifier.size(52.dp),
        )
    }
}
