/*
 * Wraps the audio settings content in a full-width rounded surface. Content is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

class SettingsSurfaceItem(
    val state: AppState,
    private val store: AppStore
) {
    @Composable
    fun LazyItemScope.Content() {

        // serverInfo is read once here and passed along with store and state to
        // AudioSettingsContent, which renders the inner content.
        val info = state.serverInfo
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            AudioSettingsContent(store, info, state)
        }

    }

}
