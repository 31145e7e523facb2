/*
 * Graphics-layer block for a queue row. It shifts the row by a given translation and adds a shadow
 * only while the row is dragged.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class QueueItemOffsetModifier(private val translation: Float, private val isDragging: Boolean) : (GraphicsLayerScope) -> Unit {
    override operator fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = this.translation
        // toPx needs the layer's density, hence with(graphicsLayer).
        graphicsLayer.shadowElevation = if (this.isDragging) with(graphicsLayer) { 8.dp.toPx() } else 0f
    }
}
