/*
 * Counts a sleep timer down once a second in the store's state, then pauses playback through
 * endSleepTimer unless the scope was cancelled first.
 */
package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun AppStore.sleepCountdown(scope: CoroutineScope, remaining: LongArray) {
  while (scope.isActive && remaining[0] > 0) {
    delay(1000)
    remaining[0] -= 1
    // At zero the state shows no timer rather than 0.
    val secs = remaining[0].coerceAtLeast(0)
    _state.update {
      it.copy(
        sleepTimerRemainingSeconds = if (secs > 0) secs else null,
      )
    }
  }
  if (!scope.isActive) return
  endSleepTimer()
}
