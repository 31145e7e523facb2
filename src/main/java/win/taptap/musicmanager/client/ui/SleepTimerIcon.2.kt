package win.taptap.musicmanager.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import win.taptap.musicmanager.client.store.AppState

/**
 * A null sleepRemaining means no countdown is running. A non-null value or sleepAtTrackEnd
 * switches the tint to primary.
 */
internal class SleepTimerIcon(private val sleepRemaining: Long?, private val state: AppState) {
    @Composable
    operator fun invoke() {
        // Highlighted while a sleep timer or sleep-at-track-end is active
        val tint = if (this.sleepRemaining == null && !this.state.sleepAtTrackEnd) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
        Icon(Icons.Rounded.Bedtime, "Sleep timer", tint = tint)
    }
}
