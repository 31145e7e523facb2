/*
 * Renders the moods screen: a header whose button opens a creation dialog, then a spinner, an
 * empty state or an adaptive grid of mood cards built from AppState. Card taps and Play buttons
 * call AppStore.selectMood and playMood with the mood id. CreateMoodDialog keeps its form fields
 * to itself and, on confirm, hands cleaned values back to MoodsScreen, which closes the dialog and
 * calls store.createMood. MoodsScreen's own state is just the dialog flag; mood data is only read
 * from state.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.sourceLabel
import kotlin.math.roundToInt

@Composable
fun MoodsScreen(state: AppState, store: AppStore) {
    // Dialog visibility flag; remember keeps it across recompositions, and it is reset both on
    // dismiss and on create.
    var creating by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title column take the leftover width, so the New mood button stays
            // at the right edge.
            Column(Modifier.weight(1f)) {
                Text("Your moods", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    "Songs are downloaded from YouTube. Recommendations refill automatically.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = { creating = true }) { Text("New mood") }
        }

        // The spinner shows only while loading with nothing to show yet; if moods are already
        // listed, a reload keeps the grid visible instead of blanking it.
        if (state.loading && state.moods.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.moods.isEmpty()) {
            EmptyState(
                "No moods yet",
                "Create a mood, add a few songs, and press play. The server builds and downloads the rest.",
                Modifier.fillMaxSize(),
            )
        } else {
            // Adaptive fits as many columns of at least 250dp as the width allows: a 760dp content
            // area gives two columns, since three would need 3 × 250 + 2 × 14 = 778dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(250.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying by id lets the grid keep each card's state when moods are added or
                // reordered; lazy grids require these keys to be unique.
                items(state.moods, key = { it.id }) { mood ->
                    MoodCard(
                        mood = mood,
                        onOpen = { store.selectMood(mood.id) },
                        onPlay = { store.playMood(mood.id) },
                    )
                }
            }
        }
    }

    if (creating) {
        // The dialog's eight values are forwarded in order, with a fixed 3 passed just before the
        // hours argument.
        CreateMoodDialog(
            saving = state.saving,
            onDismiss = { creating = false },
            onCreate = { name, description, genres, query, source, collection, recommendations, hours ->
                creating = false
                store.createMood(name, description, genres, query, source, collection, recommendations, 3, hours)
            },
        )
    }
}

/**
 * The whole tile opens the mood; the Play button consumes its own click and calls onPlay instead.
 */
@Composable
private fun MoodCard(mood: Mood, onOpen: () -> Unit, onPlay: () -> Unit) {
    // Modifier order matters: clip comes before background so the gradient gets rounded corners,
    // and clickable comes before padding so the padded area is also a click target.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MoodGradient(mood.name))
            .clickable(onClick = onOpen)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            mood.name,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Fallback chain: a non-null description is shown as is; otherwise genres are joined, so
        // ["Lo-fi", "Jazz"] gives "Lo-fi · Jazz", while an empty list gives a blank string and
        // falls through to "Your private mix". The fixed 36dp height keeps cards aligned whether
        // the text takes one line or two.
        Text(
            mood.description ?: mood.genres.joinToString(" · ").ifBlank { "Your private mix" },
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.78f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(36.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${mood.songCount} songs",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
            // Both ready and downloading picks are counted, so 4 ready plus 2 downloading shows "6
            // picks"; the label is hidden when the sum is zero.
            val ready = mood.recommendationReady + mood.recommendationDownloading
            if (ready > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "$ready picks",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White.copy(alpha = 0.85f),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                sourceLabel(mood.source),
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.7f),
            )
            // The weighted spacer pushes Play to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // Play is disabled for a mood with no songs.
            FilledTonalButton(
                onClick = onPlay,
                enabled = mood.songCount > 0,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color.White.copy(alpha = 0.16f),
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) { Text("Play") }
        }
    }
}

/**
 * All form fields live in remembered local state. The dialog leaves composition when the caller's
 * flag is cleared, so reopening it starts from the defaults. Nothing reaches the caller until
 * Create is pressed; Cancel and outside taps discard the input.
 */
@Composable
private fun CreateMoodDialog(
    saving: Boolean,
    onDismiss: () -> Unit,
    onCreate: (String, String?, List<String>, String?, String, Int, Int, Int) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var genres by remember { mutableStateOf("") }
    var youtubeSearchQuery by remember { mutableStateOf("") }
    // The button shows this raw key, while the menu entries show sourceLabel of each key.
    var downloadSource by remember { mutableStateOf("deezer") }
    var sourceMenuExpanded by remember { mutableStateOf(false) }
    // Both sliders hold floats; they are rounded to ints only for the label text and on submit.
    var manualCollectionPercentage by remember { mutableStateOf(50f) }
    var activeRecommendations by remember { mutableStateOf(10f) }
    // Kept as text so the field can be edited freely; it is parsed only on submit.
    var updateIntervalHours by remember { mutableStateOf("24") }

    // Create is enabled only when the name is not blank and no save is running. On confirm, text
    // is trimmed and blank description or query become null. Genres are split on commas with empty
    // pieces dropped, so " rock, ,jazz " gives ["rock", "jazz"]. The dialog does not close itself;
    // the caller's onCreate does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New mood") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Description") }, singleLine = true)
                OutlinedTextField(genres, { genres = it }, label = { Text("Genres") }, singleLine = true)
                OutlinedTextField(youtubeSearchQuery, { youtubeSearchQuery = it }, label = { Text("Search query") }, singleLine = true)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Download source", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Box {
                        OutlinedButton(onClick = { sourceMenuExpanded = true }) { Text(downloadSource) }
                        DropdownMenu(expanded = sourceMenuExpanded, onDismissRequest = { sourceMenuExpanded = false }) {
                            // The menu offers exactly two source keys, and picking one also closes
                            // the menu.
                            listOf("deezer", "youtube").forEach { source ->
                                DropdownMenuItem(text = { Text(sourceLabel(source)) }, onClick = { downloadSource = source; sourceMenuExpanded = false })
                            }
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The recommendation share is computed as 100 minus the rounded collection
                    // share, so the two figures always add up to 100, for example 70% and 30%.
                    Text(
                        "Collection share: ${manualCollectionPercentage.roundToInt()}% · ${100 - manualCollectionPercentage.roundToInt()}% recommendations",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Nine steps give eleven stops from 0 to 100 in tens.
                    Slider(
                        manualCollectionPercentage,
                        { manualCollectionPercentage = it },
                        valueRange = 0f..100f,
                        steps = 9,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Active recommendations: ${activeRecommendations.roundToInt()}", style = MaterialTheme.typography.bodySmall)
                    // Twenty-nine steps give thirty-one whole-number stops from 0 to 30.
                    Slider(activeRecommendations, { activeRecommendations = it }, valueRange = 0f..30f, steps = 29)
                }
                // Any text is accepted here; if it does not parse as an int, such as "abc" or an
                // empty field, 24 is sent on submit, while zero or negative numbers pass through
                // unchanged.
                OutlinedTextField(updateIntervalHours, { updateIntervalHours = it }, label = { Text("Refresh hours") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && !saving,
                onClick = {
                    onCreate(
                        name.trim(),
                        description.trim().takeIf { it.isNotEmpty() },
                        genres.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        youtubeSearchQuery.trim().takeIf { it.isNotEmpty() },
                        downloadSource,
                        manualCollectionPercentage.roundToInt(),
                        activeRecommendations.roundToInt(),
                        updateIntervalHours.toIntOrNull() ?: 24,
                    )
                },
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
