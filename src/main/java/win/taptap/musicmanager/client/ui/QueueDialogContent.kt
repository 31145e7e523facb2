/*
 * Renders the body of the queue dialog as an object that can stand in for a composable lambda. It
 * draws a header with the queue count and a dismiss button, then a now-playing row when a current
 * song exists, then either an empty-state message or a scrollable list of queued songs. The caller
 * owns the three drag MutableStates: the dragged index, the pointer Y and the grab offset. The
 * same objects are handed both to QueueDragHandler, which reads gestures over the whole list, and
 * to every QueueItemContent row, so rows see gesture changes on recomposition. The store is also
 * passed to the handler.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/**
 * Body of the queue dialog: header with dismiss button, the song now playing,
 * and the reorderable list of upcoming songs.
 */
private class QueueDialogContent(
    private val state: AppState,
    private val listState: LazyListState,
    private val store: AppStore,
    private val onDismiss: () -> Unit,
    private val draggingIndex: MutableState<Int?>,
    private val dragPointerY: MutableState<Float>,
    private val grabOffset: MutableState<Float>,
) : @Composable () -> Unit {

    /**
     * Because the class implements a composable function type, an instance can be passed wherever
     * a composable lambda is expected, and this invoke runs in its place.
     */
    @Composable
    override fun invoke() {
        Column {
            Row(
                modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Queue", style = MaterialTheme.typography.titleMedium)
                    // The subtitle follows the queue size; with 3 songs it reads "3 upcoming ·
                    // long-press and drag to reorder", and with none it reads "Nothing queued".
                    Text(
                        text = if (state.queue.isEmpty()) "Nothing queued"
                        else "${state.queue.size} upcoming · long-press and drag to reorder",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Clicking only calls onDismiss, so closing the dialog is up to the caller.
                TextButton(onClick = onDismiss) { QueueDismissLabel() }
            }
            HorizontalDivider()

            // The row and its divider sit inside let, so with no current song neither is drawn and
            // no second divider stacks under the header.
            state.current?.let { cur ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Cover(store, cur.id, Modifier.size(40.dp), 96)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            cur.title,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Now playing",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                HorizontalDivider()
            }

            // With an empty queue no drag handler is created and no gesture area exists.
            if (state.queue.isEmpty()) {
                Text(
                    "Nothing queued. Start a mood to build a radio queue.",
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Long-press drag gestures over the list reorder the queue
                val dragHandler = remember(listState, store) {
                    // The remember is keyed on listState and store, so a new handler is built only
                    // when one of those two changes.
                    QueueDragHandler(listState, draggingIndex, dragPointerY, grabOffset, store)
                }
                // Gestures are read on the Box that wraps the list, so a long-press anywhere over
                // the rows reaches the single handler rather than each row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerInput(Unit, dragHandler),
                ) {
                // The list is capped at 500dp high and scrolls beyond that.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 500.dp),
                    state = listState,
                ) {
                    // Keying rows by song id keeps each row's identity when songs move, and
                    // LazyColumn requires these ids to be unique within the queue.
                    itemsIndexed(state.queue, key = { _, s -> s.id }) { index, song ->
                        QueueItemContent(
                            index = index,
                            song = song,
                            queue = state.queue,
                            listState = listState,
                            draggingIndex = draggingIndex,
                            dragPointerY = dragPointerY,
                            grabOffset = grabOffset,
                            store = store,
                        )
                    }
                }
                }
            }
        }
    }
}

/** Label of the dismiss button on the queue dialog */
@Composable
private fun QueueDismissLabel() {
    // The primary color matches the accent of the "Now playing" label.
    Text("Done", color = MaterialTheme.colorScheme.primary)
}
