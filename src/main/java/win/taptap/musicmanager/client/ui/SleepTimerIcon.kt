package win.taptap.musicmanager.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import win.taptap.musicmanager.client.store.AppState

/**
 * The sleep timer control. Accent-tinted when an end-of-track sleep is set OR a
 * countdown timer is running.
 */
class SleepTimerIcon(private val state: AppState) {
    @Composable
    fun SleepTimerIcon() {
        // Null remaining seconds means no countdown, so end-of-track sleep alone still tints the
        // icon; either mode counts as active.
        val active = state.sleepTimerRemainingSeconds != null || state.sleepAtTrackEnd
        val tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(imageVector = Icons.Rounded.Bedtime, contentDescription = "Sleep timer", tint = tint)
    }
}
