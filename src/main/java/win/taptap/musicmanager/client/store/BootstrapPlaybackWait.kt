package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Waits up to 20 x 250 ms for the player queue to fill, then syncs the
 * timeline and playback state and starts polling.
 */
internal suspend fun CoroutineScope.bootstrapPlaybackWait(store: AppStore) {
    repeat(20) {
        delay(250)
        // The first non-empty queue ends the wait. With an empty timeline, nothing is synced and
        // polling never starts. After about five seconds with no queue, nothing changes.
        if (store.player.queueSize() > 0) {
            if (store.timelineSongs.isNotEmpty()) {
                store.playbackStarted = true
                // The player index is clamped into the timeline's range. This cannot throw because
                // the timeline is non-empty here.
                store.trackIndex = store.player.currentIndex().coerceIn(store.timelineSongs.indices)
                store.applyTimelineState()
                store._state.update {
                    it.copy(
                        playing = store.player.isPlaying,
                        positionSeconds = store.player.positionSeconds().coerceAtLeast(0.0),
                        durationSeconds = store.player.durationSeconds().takeIf { d -> d > 0.0 } ?: it.durationSeconds,
                    )
                }
                store.startPolling()
            }
            return
        }
    }
}
