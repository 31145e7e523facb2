package win.taptap.musicmanager.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.ApiClient
import win.taptap.musicmanager.client.data.AppCache
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.Screen
import win.taptap.musicmanager.client.ui.DownloadsScreen
import win.taptap.musicmanager.client.ui.MoodDetailScreen
import win.taptap.musicmanager.client.ui.MoodSettingsScreen
import win.taptap.musicmanager.client.ui.MoodsScreen
import win.taptap.musicmanager.client.ui.NowPlayingScreen
import win.taptap.musicmanager.client.ui.PlayerBar
import win.taptap.musicmanager.client.ui.SearchScreen
import win.taptap.musicmanager.client.ui.SettingsScreen
import win.taptap.musicmanager.client.ui.SignInScreen

/** The store as the program wires it: the real server client, storage and player. */
fun createAppStore(): AppStore {
    val storage = platformStorage()
    return AppStore(ApiClient(), storage, createAudioPlayer(), AppCache(storage))
}

@Composable
fun App() {
    val store = remember { createAppStore().also { it.start() } }
    val state by store.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(state.messageId) {
        val text = state.message ?: return@LaunchedEffect
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(text)
    }
    PlatformBackHandler(state.screen != Screen.Moods) { store.back() }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Scaffold(
            snackbarHost = {
                SnackbarHost(snackbar) {
                    Snackbar(
                        it,
                        containerColor = if (state.messageIsError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
                        contentColor = if (state.messageIsError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
                    )
                }
            },
        ) { padding ->
            if (!state.authenticated) {
                SignInScreen(state, store)
                return@Scaffold
            }
            Column(Modifier.padding(padding).fillMaxSize()) {
                NavigationRow(state, store)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (state.screen) {
                        Screen.Moods -> MoodsScreen(state, store)
                        Screen.MoodDetail -> MoodDetailScreen(state, store)
                        Screen.MoodSettings -> MoodSettingsScreen(state, store)
                        Screen.Search -> SearchScreen(state, store)
                        Screen.Downloads -> DownloadsScreen(state, store)
                        Screen.Settings -> SettingsScreen(state, store)
                        Screen.NowPlaying -> NowPlayingScreen(state, store)
                    }
                }
                PlayerBar(state, store)
            }
        }
    }
}

@Composable
private fun NavigationRow(state: AppState, store: AppStore) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (state.screen != Screen.Moods) {
            IconButton(onClick = store::back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
        }
        listOf(Screen.Moods to "Moods", Screen.Search to "Search", Screen.Settings to "Settings").forEach { (screen, label) ->
            TextButton(onClick = { store.navigate(screen) }) {
                Text(label, fontWeight = if (state.screen == screen) FontWeight.Bold else FontWeight.Normal)
            }
        }
        Spacer(Modifier.weight(1f))
        if (state.offline) Text("Offline", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(end = 8.dp))
        state.user?.let { Text(it.name, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 8.dp)) }
    }
}
