/*
 * Draws the audio part of the settings screen from three inputs: the store, which takes every
 * change, the server info, which may be null, and the app state, which holds the current client
 * values. Each control reads its value from the state and sends edits through a store setter, so
 * it changes on screen only once new state comes back. The crossfade slider appears only when the
 * store reports support, and the download summary only when server info exists.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.ServerInfo
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import kotlin.math.roundToInt

/**
 * Audio preferences: server loudness normalization, the crossfade duration, and (read-only) what
 * quality the server will download new sources at. The normalization switch is disabled if the
 * server itself doesn't support it.
 */
@Composable
internal fun AudioSettingsContent(store: AppStore, info: ServerInfo?, state: AppState) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Audio", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Loudness normalization", style = MaterialTheme.typography.bodyMedium)
                Text(
                    when {
                        // The null case is checked first, so the later branches can read the info
                        // fields directly.
                        info == null -> "The server does not report audio settings."
                        info.loudnessEnabled ->
                            "Server-measured gain per track, target ${info.loudnessTargetLufs} LUFS."
                        else -> "Disabled on this server."
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // It shows as on only when the saved preference and server support are both true. If
            // the server has loudness off, it shows as off and cannot be used, but the saved
            // preference is left as it is.
            Switch(
                checked = state.normalizationEnabled && info?.loudnessEnabled == true,
                onCheckedChange = { store.setNormalizationEnabled(it) },
                enabled = info?.loudnessEnabled == true,
            )
        }

        if (store.supportsCrossfade()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    if (state.crossfadeSeconds == 0) "Track transition: gapless"
                    else "Track transition: ${state.crossfadeSeconds}s fade",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A range of 0 to 8 with 7 steps gives nine stops, one per whole second.
                // roundToInt turns a value such as 2.9999 into 3 before it is saved, and 0 is
                // labelled gapless.
                Slider(
                    value = state.crossfadeSeconds.toFloat(),
                    onValueChange = { store.setCrossfadeSeconds(it.roundToInt()) },
                    valueRange = 0f..8f,
                    steps = 7,
                )
            }
        }

        // What the server saves new downloads as; shown here for reference.
        if (info != null) Text(
            buildString {
                // Any source string other than "deezer", including an unknown one, gets the second
                // label.
                append(if (info.defaultSource == "deezer") "Deezer" else "YouTube Music")
                append(" default · ")
                if (info.defaultSource == "deezer")
                    // Only a quality value of 1 is shown as 320 kbps. Any other value, such as 0
                    // or 2, gets the 128 kbps text.
                    append(if (info.deezerQuality == 1) "320 kbps downloads" else "128 kbps downloads (320 needs a Premium/HiFi ARL)")
                else append("best available audio")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
