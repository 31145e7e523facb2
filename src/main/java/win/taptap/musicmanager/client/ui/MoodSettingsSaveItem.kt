/*
 * Renders the save button for the mood settings form and turns its raw editor fields into the
 * typed arguments of store.saveMood. Text is trimmed, and optional fields become null when blank.
 * Slider floats are rounded to whole numbers. The button stays disabled while appState reports a
 * save in progress or the trimmed-to-blank name is empty.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/**
 * Each MutableState is shared with the form's editors, and onClick reads their values only at the
 * moment of the tap.
 */
internal class MoodSettingsSaveItem(
    private val appState: AppState,
    private val store: AppStore,
    private val detail: MoodDetail,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val genres: MutableState<String>,
    private val query: MutableState<String>,
    private val source: MutableState<String>,
    private val collectionPercent: MutableState<Float>,
    private val recommendations: MutableState<Float>,
    private val rotationPlays: MutableState<Float>,
    private val hours: MutableState<String>,
    private val mood: Mood,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Genres are a comma list: "rock, , jazz " splits, trims and drops blanks to [rock, jazz].
        // If hours is "abc", toIntOrNull fails and the mood's current refreshHours is kept. A
        // slider at 42.6 is sent as 43.
        FilledTonalButton(
            enabled = !appState.saving && name.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                store.saveMood(
                    detail = detail,
                    name = name.value.trim(),
                    description = description.value.trim().ifBlank { null },
                    genres = genres.value.split(',').map { it.trim() }.filter { it.isNotBlank() },
                    query = query.value.trim().ifBlank { null },
                    source = source.value,
                    collectionPercent = collectionPercent.value.roundToInt(),
                    recommendationCount = recommendations.value.roundToInt(),
                    rotationPlays = rotationPlays.value.roundToInt(),
                    refreshHours = hours.value.toIntOrNull() ?: mood.refreshHours,
                )
            },
        ) {
            MoodSettingsSaveLabel(appState = appState)
        }
    }
}
