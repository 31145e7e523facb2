/*
 * Draws the destructive end of a mood settings list: spacing, a divider, a note on what deleting
 * removes, and a full-width button in error colours. The button deletes nothing itself. It only
 * sets the confirmDelete flag shared with the caller, so the caller decides how the confirmation
 * and the delete go.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * confirmDelete comes from outside rather than being created here, so whoever shows the
 * confirmation reads the same state this button writes.
 */
internal class MoodSettingsDeleteItem(
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text(
            "Deleting a mood removes it for everyone who can see it. Downloaded files shared with other moods are kept.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        // The error container colours mark the action as destructive. A second tap while the flag
        // is still true just writes true again.
        Button(
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
            modifier = Modifier.fillMaxWidth(),
            onClick = { confirmDelete.value = true },
            content = deleteLabel(),
        )
    }
}
