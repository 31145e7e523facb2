/*
 * Draws a 30 dp rounded icon that follows AppState.playing, showing Pause while playing and
 * PlayArrow otherwise.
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

internal class PlaybackIcon(private val state: AppState) {
    @Composable
    operator fun invoke() {
        // Each branch sets text along with the icon, so the content description always matches the
        // icon that is shown.
        val text: String
        val icon = if (this.state.playing) {
            text = "Pause"
            Icons.Rounded.Pause
        } else {
            text = "Play"
            Icons.Rounded.PlayArrow
        }
        Icon(icon, text, Modifier.size(30.dp))
    }
}
