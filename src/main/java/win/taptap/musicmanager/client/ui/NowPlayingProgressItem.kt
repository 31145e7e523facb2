/*
 * Draws a seek slider above elapsed and total time labels, reading position and duration from
 * AppState and sending seeks through AppStore. The caller owns dragProgress: while it holds a
 * fraction, the slider follows the drag instead of progress, and clearing it when the drag ends
 * hands control back to playback progress.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

internal class NowPlayingProgressItem(
    private val progress: Float,
    private val store: AppStore,
    private val state: AppState,
    private val dragProgress: MutableState<Float?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column {
            // While dragging, the slider shows the dragged fraction instead of the playback progress
            val sliderValue = dragProgress.value ?: progress
            // Seeking is only allowed when the store permits it and a positive duration is known,
            // because a zero duration would turn every fraction into 0 seconds.
            val enabled = store.canSeek() && state.durationSeconds > 0.0
            Slider(
                value = sliderValue,
                onValueChange = { dragProgress.value = it },
                enabled = enabled,
                onValueChangeFinished = {
                    dragProgress.value?.let { fraction ->
                        if (state.durationSeconds > 0.0) {
                            // By default the slider works in fractions from 0 to 1, so the value
                            // is scaled back to seconds: 0.25 of a 200-second track seeks to 50.0.
                            store.seekTo(fraction * state.durationSeconds)
                        }
                    }
                    dragProgress.value = null
                },
            )
            Row(Modifier.fillMaxWidth()) {
                Text(
                    formatDuration(state.positionSeconds.toInt()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The weighted spacer takes all the free width, pushing the elapsed time to the
                // left edge and the duration to the right.
                Spacer(Modifier.weight(1f))
                Text(
                    formatDuration(state.durationSeconds.toInt()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
