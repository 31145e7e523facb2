/*
 * Shows the offline section as a padded column: a title, a line with the download count and total
 * stored size, a line on which moods are kept offline, and action buttons. All data is read from
 * the AppState it was built with. The stored byte total comes from AppStore, and the buttons call
 * AppStore to open or clear downloads, so the class keeps no state of its own.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

class SettingsOfflineColumn(
    val state: AppState,
    private val store: AppStore
) {
    @Composable
    fun Content() {

        Column(
            modifier = Modifier
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Offline", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "${state.downloads.size} downloaded · ${store.storageBytes().formatBytes()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The count uses offlineMoods.size, but the names come from filtering state.moods by
            // id. So two offline ids where only one matches a known mood print "2 mood(s)" with a
            // single name.
            val offlineDetail =
                if (state.offlineMoods.isEmpty()) "No mood is kept offline." else
                    "${state.offlineMoods.size} mood(s) auto-sync on Wi-Fi: ${
                        state.moods.filter { it.id in state.offlineMoods }.joinToString(", ") { it.name }
                    }"
            Text(offlineDetail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { store.openDownloads() }) { Text("Manage downloads") }
                // "Clear all" is composed only while at least one download exists, so an empty
                // list shows just the manage button.
                if (state.downloads.isNotEmpty())
                    OutlinedButton(onClick = { store.clearDownloads() }) { Text("Clear all") }
            }
        }

    }
}
