package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Mood

/** Picks the mood to add the playing song to; [listenTo], the session's mood, is marked. */
@Composable
fun MoodPickerDialog(moods: List<Mood>, listenTo: String?, onDismiss: () -> Unit, onPick: (Mood) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to mood") },
        text = {
            Column {
                if (moods.isEmpty()) Text("Create a mood first.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                moods.forEach { mood ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(mood) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(mood.name, Modifier.weight(1f))
                        if (mood.id == listenTo) Icon(Icons.Rounded.Check, contentDescription = "Playing from this mood", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
