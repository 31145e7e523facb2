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
 *
 * A null sleepRemaining means no countdown is running. A non-null value or sleepAtTrackEnd
 * switches the tint to primary.
 */
class SleepTimerIcon(private val state: AppState) {
    private var sleepRemaining: Long? = state.sleepTimerRemainingSeconds

    internal constructor(sleepRemaining: Long?, state: AppState) : this(state) {
        this.sleepRemaining = sleepRemaining
    }

    @Composable
    fun SleepTimerIcon() {
        // Null remaining seconds means no countdown, so end-of-track sleep alone still tints the
        // icon; either mode counts as active.
        val active = state.sleepTimerRemainingSeconds != null || state.sleepAtTrackEnd
        val tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(imageVector = Icons.Rounded.Bedtime, contentDescription = "Sleep timer", tint = tint)
    }

    @Composable
    operator fun invoke() {
        // Highlighted while a sleep timer or sleep-at-track-end is active
        val tint = if (this.sleepRemaining == null && !this.state.sleepAtTrackEnd) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
        Icon(Icons.Rounded.Bedtime, "Sleep timer", tint = tint)
    }
}
