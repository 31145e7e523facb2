/*
 * Reorders the queue by long-press dragging a row in a lazy list. A drag start records the row
 * under the pointer and where inside that row it was grabbed. Each move sends a swap to AppStore,
 * and the dragged index follows the item. Ending or cancelling the drag clears the index. The
 * three MutableState fields are shared with the composable that draws the rows.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import win.taptap.musicmanager.client.store.AppStore

internal class QueueDragHandler(private val listState: LazyListState, private val draggingIndex: MutableState<Int?>, private val dragPointerY: MutableState<Float>, private val grabOffset: MutableState<Float>, private val store: AppStore) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset -> handleDragStart(offset) },
            onDragEnd = { handleDragEnd() },
            onDragCancel = { handleDragCancel() },
            onDrag = { change, dragAmount -> handleDrag(change, dragAmount) },
        )
    }

    private fun handleDragStart(offset: Offset) {
        // queueIndexAt gives null when no row is under y, and then no drag begins.
        val index = queueIndexAt(this.listState, offset.y)
        val info = this.listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        if (index != null && info != null) {
            this.draggingIndex.value = index
            this.dragPointerY.value = offset.y
            // grabOffset is the pointer's distance from the row's top, for example 150 − 120 = 30
            // px.
            this.grabOffset.value = offset.y - info.offset
        }
    }

    private fun handleDragEnd() {
        // The queue has already been reordered during the drag, so ending it has nothing left to
        // commit.
        this.draggingIndex.value = null
    }

    private fun handleDragCancel() {
        this.draggingIndex.value = null
    }

    private fun handleDrag(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps the list and its parents from also treating the movement as a
        // scroll.
        change.consume()
        this.dragPointerY.value = change.position.y
        val from = this.draggingIndex.value
        val to = queueIndexAt(this.listState, change.position.y)
        // Move the dragged item as soon as the pointer is over another row
        if (from != null && to != null && to != from) {
            this.store.moveInQueue(from, to)
            // Updating the index to the row's new position keeps the next move's from value
            // matching the store.
            this.draggingIndex.value = to
        }
    }
}
