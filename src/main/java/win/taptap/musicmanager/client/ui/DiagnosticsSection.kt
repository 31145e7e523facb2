/*
 * Renders a settings card where the user can turn diagnostic log sending on or off, send queued
 * log entries now, or clear them on the device. Every flag it shows is read from AppState, and
 * every user action is passed to AppStore. The caller provides the last-sent text and the
 * retention day count, and both are shown exactly as given.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun DiagnosticsSection(
    state: AppState,
    uploadedText: String,
    retention: Int,
    store: AppStore,
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Diagnostics", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Send logs to this server", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Warnings, errors and crashes so a bug can be fixed later.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Switch(
                checked = state.diagnosticsEnabled,
                onCheckedChange = remember(store) { { store.setDiagnosticsEnabled(it) } },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            FilledTonalButton(
                onClick = remember(store) { { store.sendLogsNow() } },
                enabled = state.pendingLogCount > 0 && !state.logUploading && state.diagnosticsEnabled && state.logUploadSupported,
            ) {
                Text(if (state.logUploading) "Sending..." else "Send logs to server")
            }
            OutlinedButton(
                onClick = remember(store) { { store.clearLocalLogs() } },
                enabled = state.pendingLogCount > 0,
            ) { Text("Clear") }
        }
        Text(
            "${state.pendingLogCount} entries waiting · last sent $uploadedText",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Only the supported branch mentions retention, so that value is not shown when
        // logUploadSupported is false.
        Text(
            if (state.logUploadSupported) {
                "Authorization headers, tokens and passwords are removed before upload. The server keeps diagnostics for $retention days."
            } else {
                "This server does not accept diagnostics yet; entries stay on this device. Restart or toggle this switch after updating the server."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
