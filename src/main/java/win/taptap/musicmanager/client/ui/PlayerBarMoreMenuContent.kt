/*
 * Supplies the single "add to mood" item of the player bar's more menu, which closes the menu and
 * opens the picker. Both flags are MutableState held by the caller.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlayerBarMoreMenuContent(private val moreMenu: MutableState<Boolean>, private val picker: MutableState<Boolean>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Closes the more menu and opens the picker
        val open: () -> Unit = remember {
            {
                // The menu is closed before the picker is raised, so only one of the two popups is
                // requested at a time.
                moreMenu.value = false
                picker.value = true
            }
        }
        DropdownMenuItem(
            text = addToMoodMenuText,
            onClick = open,
            leadingIcon = addToMoodMenuIcon,
        )
    }
}
