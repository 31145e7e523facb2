/*
 * Renders an editor for the selected mood. Form fields are seeded from that mood, keyed on its id,
 * edited as local Compose state, and reach AppStore only when Save is pressed. Save either sends
 * an UpdateMoodRequest through updateMood or, for an offline-stored mood whose source is still
 * "online", writes a copied mood with source "offline" through saveOfflineMood. The remaining
 * buttons forward straight to store actions: offline download or drop, regenerate, refresh and
 * delete. Their enabled flags, spinners and labels are read from AppState on each recomposition.
 * Deletion goes through a confirmation dialog held in local state.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.UpdateMoodRequest
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun MoodSettingsScreen(state: AppState, store: AppStore) {
    // With no selected mood the placeholder is shown and the function returns before any remember
    // call, so the keyed state below always belongs to a real mood.
    val detail = state.selectedMood
    if (detail == null) {
        EmptyState("Mood not available", "Open a mood first.")
        return
    }
    val mood = detail.mood
    // Keying on mood.id re-seeds every field when a different mood is opened. While the id stays
    // the same, unsaved edits survive recomposition even if fresher mood data arrives in state.
    var name by remember(mood.id) { mutableStateOf(mood.name) }
    var description by remember(mood.id) { mutableStateOf(mood.description ?: "") }
    // Genres are edited as one comma-joined string and parsed back on save by split, trim and
    // drop-empty. For example, "rock, , jazz " becomes ["rock", "jazz"].
    var genres by remember(mood.id) { mutableStateOf(mood.genres.joinToString(", ")) }
    var query by remember(mood.id) { mutableStateOf(mood.query ?: "") }
    var source by remember(mood.id) { mutableStateOf(mood.source) }
    // This is not keyed, so it is not reset when the mood changes. It only controls whether the
    // source dropdown is expanded.
    var sourceMenu by remember { mutableStateOf(false) }
    // The slider values are held as Float and rounded to Int only when the payload is built.
    var collectionPercent by remember(mood.id) { mutableStateOf(mood.collectionPercent.toFloat()) }
    var recommendationCount by remember(mood.id) { mutableStateOf(mood.recommendationCount.toFloat()) }
    var recommendationRotationPlays by remember(mood.id) { mutableStateOf(mood.recommendationRotationPlays.toFloat()) }
    // Refresh hours are kept as text so the field can be empty mid-edit. It is parsed, with a
    // fallback, only on save.
    var refreshHours by remember(mood.id) { mutableStateOf(mood.refreshHours.toString()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Both values are recomputed from AppState on every recomposition. offlineDownloads counts
    // this mood's songs whose ids are in state.downloads, so 3 of 10 songs gives "3/10".
    val offlineMood = state.offlineMoods.contains(mood.id)
    val offlineDownloads = detail.songs.count { state.downloads.contains(it.song.id) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { MoodHeaderCard(mood) }
        item { SectionHeader("Details") }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = genres,
                    onValueChange = { genres = it },
                    label = { Text("Genres") },
                    supportingText = { Text("Separate with commas") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Query") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item { SectionHeader("Source") }
        item {
            OutlinedCard {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            Text("Source", fontWeight = FontWeight.SemiBold)
                            Text(
                                if (offlineMood) "Offline mode: $offlineDownloads/${detail.songs.size} downloaded tracks" else "Online mode",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The button shows the raw source value, which can include "offline" when
                        // the stored mood already has that source, although the menu never offers
                        // it.
                        OutlinedButton(onClick = { sourceMenu = true }) { Text(source) }
                        DropdownMenu(expanded = sourceMenu, onDismissRequest = { sourceMenu = false }) {
                            // Each menu item sets the local source and closes the menu. Nothing is
                            // sent until Save.
                            DropdownMenuItem(text = { Text("Online: plain search refresh") }, onClick = { source = "online"; sourceMenu = false })
                            DropdownMenuItem(text = { Text("Last.fm: working now") }, onClick = { source = "lastfm"; sourceMenu = false })
                            DropdownMenuItem(text = { Text("Deezer: working now") }, onClick = { source = "deezer"; sourceMenu = false })
                            DropdownMenuItem(text = { Text("Local: working now") }, onClick = { source = "local"; sourceMenu = false })
                        }
                    }
                    // Any source other than "online" shows the disabled chip plus an explanation.
                    // An unrecognised source value falls to the else branch and gets empty text.
                    if (source != "online") {
                        AssistChip(enabled = false, onClick = {}, label = { Text("Symmetric source") })
                        Text(
                            when (source) {
                                "lastfm" -> "Uses Last.fm tags or an optional Last.fm username; tracks match server search."
                                "deezer" -> "Uses Deezer playlist, artist, album, chart, or search links; tracks match server search."
                                "local" -> "Uses server-side local library paths or .m3u/.pls/.xspf playlists; files must exist on musicserver.example."
                                "offline" -> "Offline playback is managed separately below."
                                else -> ""
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // This button toggles offline storage directly through the store, independent
                    // of Save. It drops the mood when it is already offline and downloads it
                    // otherwise, and the label reflects how many tracks are already downloaded.
                    FilledTonalButton(
                        onClick = {
                            if (offlineMood) store.dropMoodOffline(mood) else store.downloadMoodOffline(mood)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(if (offlineMood) Icons.Default.CloudOff else Icons.Default.CloudDownload, null)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (offlineMood) "Drop offline mood"
                            else if (offlineDownloads > 0) "Download $offlineDownloads tracks for offline"
                            else "Download offline mood",
                        )
                    }
                }
            }
        }

        item { SectionHeader("Collection") }
        // The percent value is stored exactly as the slider reports it. Only rounding is applied
        // on save.
        item { PercentSlider("Max songs from your collection", collectionPercent, "Example: 75 keeps roughly 3 of every 4 mood songs local.") { collectionPercent = it } }
        // Both count sliders clamp in their callbacks, and the save path clamps again after
        // rounding, so the payload stays within 1..100 and 0..1000.
        item { CountSlider("Count per generation", recommendationCount, "Each fresh mood generation keeps this many recommended songs on top of local picks.") { recommendationCount = it.coerceIn(1f, 100f) } }
        item { CountSlider("Play count before rotation", recommendationRotationPlays, "0 disables play-based rotation. Otherwise generated songs can roll over after this many plays.") { recommendationRotationPlays = it.coerceIn(0f, 1000f) } }
        item {
            OutlinedTextField(
                value = refreshHours,
                onValueChange = { refreshHours = it.filter { ch -> ch.isDigit() } },
                label = { Text("Refresh cadence hours") },
                singleLine = true,
                supportingText = { Text("Automatic generation cadence. 24 means roughly once per day. Offline mode is static.") },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        item {
            // This is re-read inside the item, so it matches offlineMood for the current state.
            val isOffline = state.offlineMoods.contains(mood.id)
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The payload flags a blank description or query with the clear flags. Genres are
                // parsed the same way as in the offline branch.
                Button(
                    onClick = {
                        val payload = UpdateMoodRequest(
                            name = name,
                            description = description,
                            clearDescription = description.isBlank(),
                            genres = genres.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                            query = query,
                            clearQuery = query.isBlank(),
                            source = source,
                            collectionPercent = collectionPercent.roundToInt(),
                            recommendationCount = recommendationCount.roundToInt().coerceIn(1, 100),
                            recommendationRotationPlays = recommendationRotationPlays.roundToInt().coerceIn(0, 1000),
                            refreshHours = if (isOffline) null else refreshHours.toIntOrNull()?.coerceAtLeast(1) ?: 24,
                        )
                        if (isOffline && source == "online") {
                            // An offline mood still set to "online" is saved locally instead. The
                            // copy forces source to "offline", turns blank description and query
                            // into null, and keeps the mood's existing refreshHours.
                            store.saveOfflineMood(mood.copy(
                                name = name,
                                description = description.ifBlank { null },
                                genres = genres.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                                query = query.ifBlank { null },
                                source = "offline",
                                collectionPercent = collectionPercent.roundToInt(),
                                recommendationCount = recommendationCount.roundToInt().coerceIn(1, 100),
                                recommendationRotationPlays = recommendationRotationPlays.roundToInt().coerceIn(0, 1000),
                            ))
                        } else {
                            // Every other case goes to updateMood, including an offline mood with
                            // a non-online source and any mood that is not offline.
                            store.updateMood(mood, payload)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.Save, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Save mood settings")
                }
                // Regenerating is disabled while picks are rotating, and also unless the selected
                // mood in state still has this id. While rotating, a spinner replaces the icon.
                OutlinedButton(
                    onClick = { store.regenerateMoodRecommendations(mood) },
                    enabled = !state.rotatingPicks && state.selectedMood.mood.id == mood.id,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (state.rotatingPicks) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Icon(Icons.Default.AutoAwesome, null)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Regenerate recommendations now")
                }
                // Refreshing is disabled during discovery and for offline moods, whose label
                // explains that their rotation is static.
                OutlinedButton(
                    onClick = store::refreshMoods,
                    enabled = !state.discovering && !isOffline,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (state.discovering) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Icon(Icons.Default.Refresh, null)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (isOffline) "Offline mood rotation is static" else "Refresh due moods now")
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This only opens the confirmation. The actual delete happens in the dialog below.
                OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Icon(Icons.Default.Delete, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Delete mood")
                }
                Text(
                    "Cleanup runs after each generation and once daily. Rolled-off songs are deleted from disk only when no other mood or normal local track references them.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The dialog sits outside the LazyColumn and is driven by confirmDelete. Confirming clears the
    // flag first, then deletes by mood id, while Cancel and dismissal only clear the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete \"${mood.name}\"?") },
            text = { Text("Recommended files are kept when used by other moods or your normal local library.") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; store.deleteMood(mood.id) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}
