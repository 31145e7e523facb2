package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import win.taptap.musicmanager.client.decodeImage
import win.taptap.musicmanager.client.store.AppStore

/** A song's artwork: the downloaded copy, else the server's; a note on a plain tile until then. */
@Composable
fun Cover(store: AppStore, songId: String, modifier: Modifier = Modifier, sizePx: Int = 160) {
    val image by produceState<ImageBitmap?>(null, songId) {
        value = withContext(Dispatchers.IO) {
            (store.storage.artworkBytes(songId) ?: runCatching { store.api.artwork(songId) }.getOrNull())?.let(::decodeImage)
        }
    }
    Artwork(image, modifier)
}

/** An image by its address, such as a search result's thumbnail; the plain tile when there is none. */
@Composable
fun RemoteImage(store: AppStore, url: String?, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        value = url?.let { runCatching { store.api.image(it) }.getOrNull()?.let(::decodeImage) }
    }
    Artwork(image, modifier)
}

@Composable
private fun Artwork(image: ImageBitmap?, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        if (image != null) {
            Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.padding(6.dp).fillMaxSize())
        }
    }
}
