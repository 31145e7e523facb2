/*
 * Renders the search screen, where the user can search for songs, fetch a song from a platform
 * link, and add results to one target mood. All shown data comes from the AppState passed in, and
 * every change goes back through AppStore calls such as setSearchMood, updateMood, setSearchQuery,
 * performSearch, addFromPlatformLink and addSearchResult. The screen redraws from the next state
 * it receives. Only the link text and the open flags of the two menus are kept locally with
 * remember. SearchRow works out each row's status line and whether its add button is enabled,
 * using the DownloadStatus found under the result's key in searchDownloads.
 */
package win.taptap.musicmanager.client.ui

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.DownloadStatus
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun SearchScreen(state: AppState, store: AppStore) {
    // With no moods there is nothing to add results to, and the fallback below calls
    // state.moods.first(), which throws on an empty list. Returning here keeps that call from ever
    // running on an empty list.
    if (state.moods.isEmpty()) {
        EmptyState(
            title = "Create a mood first",
            subtitle = "Search results are always added to a mood.",
            modifier = Modifier.fillMaxSize(),
        )
        return
    }
    // The link text lives only in this composition and never reaches the store until the fetch
    // button is pressed. Both menu flags start closed.
    val urlInput = remember { mutableStateOf("") }
    val moodMenu = remember { mutableStateOf(false) }
    val sourceMenu = remember { mutableStateOf(false) }
    // The target is the mood whose id equals searchTargetMoodId. If that id is null or matches no
    // listed mood, the first mood is used instead, so the label and check mark can name a mood the
    // store never selected.
    val mood = state.moods.firstOrNull { it.id == state.searchTargetMoodId } ?: state.moods.first()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Box {
                OutlinedButton(onClick = { moodMenu.value = true }) {
                    Icon(Icons.Rounded.Casino, null)
                    Text("Add results to \"${mood.name}\"")
                }
                // Lists every mood and puts a check next to the one resolved above. Choosing one
                // sends its id to setSearchMood and closes the menu.
                DropdownMenu(expanded = moodMenu.value, onDismissRequest = { moodMenu.value = false }) {
                    state.moods.forEach { candidate ->
                        DropdownMenuItem(
                            text = { Text(candidate.name) },
                            leadingIcon = {
                                if (candidate.id == mood.id) Icon(Icons.Rounded.Check, null)
                            },
                            onClick = {
                                store.setSearchMood(candidate.id)
                                moodMenu.value = false
                            },
                        )
                    }
                }
            }
        }

        item {
            Box {
                OutlinedButton(onClick = { sourceMenu.value = true }) {
                    Text("Source: ${mood.source}")
                }
                // Both kinds of item call updateMood with the resolved mood's current name and
                // description. Only the third argument changes: null for "Auto sources", or the
                // chosen entry from availableSources.
                DropdownMenu(expanded = sourceMenu.value, onDismissRequest = { sourceMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Auto sources") },
                        onClick = {
                            store.updateMood(mood.name, mood.description, null)
                            sourceMenu.value = false
                        },
                    )
                    store.availableSources.forEach { source ->
                        DropdownMenuItem(
                            text = { Text(source) },
                            onClick = {
                                store.updateMood(mood.name, mood.description, source)
                                sourceMenu.value = false
                            },
                        )
                    }
                }
            }
        }

        item {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The query is kept in the store, not locally, and each keystroke is passed to
                    // setSearchQuery.
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = store::setSearchQuery,
                        label = { Text("Search songs or artists") },
                        leadingIcon = { Icon(Icons.Rounded.Search, null) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // performSearch takes no argument, so it has to read the query from the store.
                    // The button stays disabled while the query is empty or whitespace only.
                    Button(
                        onClick = store::performSearch,
                        enabled = state.searchQuery.isNotBlank(),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                    ) {
                        Text("Search")
                    }
                }
                // A mood with no preferredFormat shows "Server default".
                Text(
                    "Download preference: ${mood.preferredFormat ?: "Server default"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        item {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Rounded.Link, null, Modifier.size(20.dp))
                        OutlinedTextField(
                            value = urlInput.value,
                            onValueChange = { urlInput.value = it },
                            label = { Text("Platform link") },
                            placeholder = { Text("Supported URL") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The field is cleared right after addFromPlatformLink is called, whatever
                    // that call later does with the link.
                    Button(
                        onClick = {
                            store.addFromPlatformLink(urlInput.value)
                            urlInput.value = ""
                        },
                        enabled = urlInput.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Rounded.Link, null)
                        Text("Fetch Song From URL")
                    }
                }
            }
        }

        // Only the searching flag from the store controls this spinner row.
        if (state.searching) {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator()
                    Text("Searching...")
                }
            }
        }

        // The empty message needs all three conditions. A blank query, or a search still running,
        // shows no message even when the result list is empty.
        if (!state.searching && state.searchQuery.isNotBlank() && state.searchResults.isEmpty()) {
            item {
                Text(
                    "No results. Try another source or broader artist name.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The list key joins source and externalId, so the same externalId from two sources stays
        // distinct, but repeated pairs in one list break LazyColumn's rule that keys are unique.
        // The download status is looked up by result.key, which is a separate property from this
        // list key.
        items(state.searchResults, key = { "${it.source}-${it.externalId}" }) { result ->
            SearchRow(result, store, state.searchDownloads[result.key])
        }

        // Leaves 100dp of empty scroll space below the last row.
        item { Spacer(Modifier.height(100.dp)) }
    }
}

@Composable
private fun SearchRow(result: SearchResult, store: AppStore, download: DownloadStatus?) {
    // A row counts as pending only when it has a status and that status is active. It counts as
    // added only when the state string is exactly "done". With no status, both are false.
    val pending = download?.active ?: false
    val added = download?.state == "done"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RemoteImage(
            store = store,
            url = result.thumbnail,
            modifier = Modifier.size(52.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            // Long titles wrap to at most two lines and are cut off with an ellipsis.
            Text(
                result.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                buildString {
                    append(result.artist)
                    // Each part after the artist is added only when present, so an artist with a
                    // blank album and no duration shows just the artist name. The album and the
                    // formatted duration are each joined with " · ".
                    if (!result.album.isNullOrBlank()) append(" · ${result.album}")
                    if (result.duration != null) append(" · ${formatDuration(result.duration)}")
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only one status line is shown, picked in this order: pending, done, failed, already
            // in the mood, already downloaded. A result already in the mood that also has an
            // active download therefore shows "Downloading…".
            if (pending) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Downloading…",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else if (added) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Added to this mood",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else if (download?.state == "failed") {
                // The error text is added after a dash only when it is not blank. For example, an
                // error of "timeout" gives "Download failed — timeout. Tap + to retry.", while a
                // null or blank error gives "Download failed. Tap + to retry."
                Text(
                    "Download failed${download.error?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""}. Tap + to retry.",
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (result.inMood) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Already in this mood",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else if (result.downloaded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.DownloadDone, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Downloaded — adds instantly",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Each press calls addSearchResult with the whole result. Pending and done states are
        // tracked only through searchDownloads, not locally.
        IconButton(
            onClick = { store.addSearchResult(result) },
            enabled = (!result.inMood || download?.state == "failed") && !pending && !added,
        ) {
            // While pending, a small spinner takes the place of the plus icon inside the disabled
            // button.
            if (pending) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Rounded.Add, contentDescription = "Add to ${result.title}")
            }
        }
    }
}
