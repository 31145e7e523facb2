/*
 * Renders the playback bar and its queue editor from an AppState snapshot, and hands every user
 * action to AppStore instead of changing state locally. PlayerBar shows a seek slider and quick
 * actions (add to mood, queue, more menu, sleep timer), then the track summary and transport
 * buttons. It opens QueueDialog and MoodPickerDialog through remembered show flags. QueueDialog
 * lists the queue with drag-to-reorder: the drag handle tracks a pointer y inside the list
 * viewport, and a loop running about once per frame scrolls near the edges and calls moveInQueue
 * whenever the pointer enters another row.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/**
 * Fixed height of each queue row in QueueDialog, so the rows that the drag loop hit-tests are all
 * the same size.
 */
internal val QUEUE_ROW_HEIGHT = 58.dp

/** The "Add to mood" entry of the player bar's more menu. */
internal val addToMoodMenuText: @Composable () -> Unit = { Text("Add to mood", softWrap = false, maxLines = 1) }
/**
 * Leading icon of the same more-menu entry; it is the same bookmark glyph as the inline
 * add-to-mood button.
 */
internal val addToMoodMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Bookmark, null) }

/**
 * Composes nothing until a track is current; dragProgress is keyed on current.id, so a track
 * change throws away a drag value that was never committed.
 */
@Composable
fun PlayerBar(state: AppState, store: AppStore) {
    // With no current track the function returns before any flag is remembered, so neither dialog
    // can be open without a track.
    val current = state.current ?: return
    // Each flag makes one menu or dialog visible while it is true, and that menu's or dialog's own
    // dismiss or pick callback sets it back to false.
    var showMoodPicker by remember { mutableStateOf(false) }
    var showSleepMenu by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    // Null means no countdown is running; it still drives the icon tint and the time suffix below.
    val sleepRemaining = state.sleepTimerRemainingSeconds
    // Local slider position while the user drags, committed on release.
    var dragProgress by remember(current.id) { mutableStateOf<Float?>(null) }

    Surface(
        modifier = Modifier.navigationBarsPadding(),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 8.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Progress row / seek bar above the controls.
            Row(
                Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fraction of the track played, for example 45 s of 180 s gives 0.25; coerceIn
                // clamps a position past the end to 1, and a zero duration gives 0 instead of
                // dividing by zero.
                val progress = if (state.durationSeconds > 0.0) {
                    (state.positionSeconds / state.durationSeconds).toFloat().coerceIn(0f, 1f)
                } else 0f
                // During a drag the local value wins, so incoming position updates do not pull the
                // thumb away from the finger.
                val shown = dragProgress ?: progress
                // onValueChange only moves the local thumb; the seek is sent once on release, for
                // example 0.5 of a 200 s track seeks to 100.0. The duration is checked again at
                // release because it can change during the drag.
                Slider(
                    value = shown,
                    onValueChange = { dragProgress = it },
                    onValueChangeFinished = {
                        dragProgress?.let { p ->
                            if (state.durationSeconds > 0.0) store.seekTo(p * state.durationSeconds)
                        }
                        dragProgress = null
                    },
                    enabled = store.canSeek() && state.durationSeconds > 0.0,
                    modifier = Modifier.weight(1f),
                )
                // With a session, the inline button calls addCurrentToMood(null) straight away and
                // skips the picker; without one, it opens the picker so a mood id can be chosen.
                IconButton(onClick = {
                    if (state.session != null) store.addCurrentToMood(null) else showMoodPicker = true
                }) { Icon(Icons.Default.Bookmark, contentDescription = "Add to mood") }
                IconButton(onClick = { showQueue = true }) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Queue")
                }
                // The Box anchors the DropdownMenu to the More button.
                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                    ) {
                        // Unlike the inline button, this entry always opens the picker, session or
                        // not.
                        DropdownMenuItem(
                            leadingIcon = addToMoodMenuIcon,
                            text = addToMoodMenuText,
                            onClick = {
                                showMenu = false
                                showMoodPicker = true
                            },
                        )
                    }
                }
                Box {
                    IconButton(onClick = { showSleepMenu = true }) {
                        Icon(
                            Icons.Default.Bedtime,
                            contentDescription = "Sleep timer",
                            tint = when {
                                // The icon is highlighted when either sleep mode is on,
                                // sleep-at-track-end or a running countdown.
                                state.sleepAtTrackEnd -> MaterialTheme.colorScheme.primary
                                sleepRemaining != null -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                    // Anchored in the same Box as its button; it receives the whole state and
                    // store and closes through onDismiss.
                    SleepTimerMenu(
                        expanded = showSleepMenu,
                        onDismiss = { showSleepMenu = false },
                        state = state,
                        store = store,
                    )
                }
            }
            // Controls row: cover, titles, prev / play / next.
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This clickable area takes the leftover width via weight, so the transport
                // buttons keep their fixed sizes while long titles ellipsize.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { store.openNowPlaying() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cover gets a sizePx of 160 separately from its 48 dp layout size.
                    Cover(store, current.id, Modifier.size(48.dp), sizePx = 160)
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = current.title,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = current.artist,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Track-end sleep is checked first, so it wins over a countdown when both
                        // are set; toInt drops fractional seconds, so 125.9 s remaining is
                        // formatted as 125.
                        val remaining = when {
                            state.sleepAtTrackEnd -> "  ·  sleep after track"
                            sleepRemaining != null -> "  ·  " +
                                "sleep ${formatDuration(sleepRemaining.toInt())}"
                            else -> ""
                        }
                        // Position and duration are also truncated to whole seconds before
                        // formatting, and the sleep suffix is added after them on the same line.
                        Text(
                            text = "${formatDuration(state.positionSeconds.toInt())} / " +
                                formatDuration(state.durationSeconds.toInt()) + remaining,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                IconButton(onClick = { store.previous() }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                }
                // PlaybackIcon(state) returns a composable that is called at once to draw the
                // play/pause glyph.
                IconButton(onClick = { store.togglePlayPause() }, modifier = Modifier.size(48.dp)) {
                    PlaybackIcon(state)()
                }
                IconButton(onClick = { store.skip() }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Skip")
                }
            }
        }
    }

    // The dialogs are composed after the Surface, so showing them does not change the bar's
    // layout.
    if (showQueue) {
        QueueDialog(
            state = state,
            store = store,
            onDismiss = { showQueue = false },
        )
    }

    if (showMoodPicker) {
        // listenTo is the session's mood id, or null without a session; onPick closes the picker
        // before adding the track to the chosen mood.
        MoodPickerDialog(
            moods = state.moods,
            listenTo = state.session?.moodId,
            onDismiss = { showMoodPicker = false },
            onPick = { mood ->
                showMoodPicker = false
                store.addCurrentToMood(mood.id)
            },
        )
    }
}

/**
 * Queue editor; all drag state lives here, and moves are applied only through store.moveInQueue.
 */
@Composable
fun QueueDialog(state: AppState, store: AppStore, onDismiss: () -> Unit) {
    // Drag is tracked by the pointer y within the list viewport.
    // Target = the row the pointer is currently over.
    val listState = rememberLazyListState()
    // Null when no drag is active; otherwise it is the queue index of the dragged row, and it
    // follows the row each time the loop moves it.
    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    // Pointer position in pixels measured from the viewport start, the same coordinates as
    // LazyListItemInfo.offset, so it can be compared with row offsets directly.
    var pointerY by remember { mutableStateOf(0f) }
    // Records where inside the handle the drag began; it is reset when the drag ends.
    var grabOffset by remember { mutableStateOf(0f) }
    // Height of the band at each list edge where auto-scroll starts, for example 96 px at density
    // 2.
    val edgePx = with(LocalDensity.current) { 48.dp.toPx() }

    // Half-open test per visible row: with rows at 0..100 and 100..200, y = 100 falls in the
    // second row. It returns null when y lies outside every visible row.
    fun queueIndexAt(y: Float): Int? = listState.layoutInfo.visibleItemsInfo
        .firstOrNull { y >= it.offset && y < it.offset + it.size }?.index

    // While a row is dragged: auto-scroll near the list edges, then move the
    // dragged item to the row under the pointer, once per frame.
    LaunchedEffect(draggingIndex) {
        // The effect is keyed on draggingIndex, so each move below cancels and restarts it with
        // the new index; the loop body holds no state of its own, so a restart picks up where it
        // left off.
        while (draggingIndex != null) {
            val y = pointerY
            // viewportEndOffset is used as the bottom edge that y is compared with.
            val vh = listState.layoutInfo.viewportEndOffset
            when {
                // A fixed 18 px per tick, about 1100 px per second at the 16 ms pace; the up and
                // down cases cannot both apply while the viewport is more than two bands tall.
                y < edgePx -> listState.scrollBy(-18f)
                y > vh - edgePx -> listState.scrollBy(18f)
            }
            // Moving the item and then setting draggingIndex to the target makes the row under the
            // pointer the dragged one, so the next tick finds target == dragged and stops. For
            // example, dragging row 2 over row 4 gives moveInQueue(2, 4) and draggingIndex becomes
            // 4.
            val target = queueIndexAt(y)
            val dragged = draggingIndex
            if (target != null && dragged != null && target != dragged) {
                store.moveInQueue(dragged, target)
                draggingIndex = target
            }
            // Paces the loop at about 60 ticks per second.
            delay(16)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // The height is capped at 620 dp; the list below uses weight(fill = false), so a short
        // queue lets the dialog shrink.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.AutoMirrored.Filled.QueueMusic,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Up next",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                }
                val queue = state.queue
                // A snapshot of the ids taken at this composition; the play-next handler rebuilds
                // the queue from it.
                val queueIds = queue.map { it.id }
                Text(
                    "SOURCE · ${state.queueSource.uppercase()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "QUEUE · ${queue.size} TRACKS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // The checkbox only tells the store; its checked value comes back through
                    // state.queueShuffle.
                    Checkbox(
                        checked = state.queueShuffle,
                        onCheckedChange = { store.setQueueShuffle(it) },
                    )
                    Text("Shuffle", style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(6.dp))
                // weight(1f, fill = false) lets the list scroll inside the capped height without
                // stretching to fill it.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f, fill = false),
                ) {
                    // Rows are keyed by id, so remembered state and the handle's pointerInput stay
                    // with a song as it moves; ids must be unique, because LazyColumn does not
                    // accept duplicate keys. A song missing from knownSongs gets no row, but the
                    // index still counts it.
                    itemsIndexed(queue, key = { _, item -> item.id }) { index, item ->
                        val song = state.knownSongs[item.id] ?: return@itemsIndexed
                        // isOver is worked out again on each recomposition from pointerY, so the
                        // drop-target highlight follows the pointer.
                        val isCurrent = song.id == state.current?.id
                        val isDragging = index == draggingIndex
                        val isOver = draggingIndex != null && index == queueIndexAt(pointerY)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(QUEUE_ROW_HEIGHT)
                                .clickable { store.playQueueIndex(index) }
                                .background(
                                    when {
                                        // The drop-target highlight comes before the current-track
                                        // tint, and the dragged row itself is never highlighted as
                                        // a target.
                                        isOver && !isDragging ->
                                            MaterialTheme.colorScheme.secondaryContainer
                                        isCurrent -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                        else -> Color.Transparent
                                    },
                                )
                                .animateContentSize()
                                .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Drag listener on the handle only; the list does not
                            // scroll while a row is being dragged.
                            val noScroll = remember {
                                // While a drag is active, onPreScroll takes all of the available
                                // scroll before the list sees it, so touch scrolling is frozen;
                                // with no drag it takes Offset.Zero and the list scrolls normally.
                                object : NestedScrollConnection {
                                    override fun onPreScroll(
                                        available: Offset,
                                        source: NestedScrollSource,
                                    ) = if (draggingIndex != null) available else Offset.Zero
                                }
                            }
                            Box(
                                Modifier
                                    .padding(top = 8.dp, bottom = 8.dp, end = 12.dp)
                                    .size(24.dp)
                                    .nestedScroll(noScroll)
                                    .pointerInput(Unit) {
                                        // onDragStart looks the row up by key rather than by the
                                        // index captured in the pointerInput(Unit) lambda, so it
                                        // gets the row's current position. pointerY starts at the
                                        // row's centre, not at the touch point; for example, a row
                                        // at offset 116 with size 116 gives 174. onDrag adds each
                                        // vertical delta and consumes the change.
                                        detectDragGestures(
                                            onDragStart = { offset ->
                                                val info = listState.layoutInfo.visibleItemsInfo
                                                    .firstOrNull { it.key == item.id }
                                                val top = info?.offset?.toFloat() ?: 0f
                                                grabOffset = offset.y
                                                pointerY = top + (info?.size ?: 0) / 2f
                                                draggingIndex = info?.index ?: index
                                            },
                                            onDrag = { change, _ ->
                                                pointerY += change.positionChange().y
                                                change.consume()
                                            },
                                            onDragEnd = {
                                                draggingIndex = null
                                                grabOffset = 0f
                                            },
                                            onDragCancel = { draggingIndex = null },
                                        )
                                    }
                                    .background(Color.Transparent),
                            ) {
                                // The handle turns primary while its row is the one being dragged.
                                Icon(
                                    Icons.Default.DragHandle,
                                    contentDescription = "Drag to reorder",
                                    tint = if (isDragging) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            Column(Modifier
                                .weight(1f)
                                .animateContentSize()) {
                                Text(
                                    song.title,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isCurrent) MaterialTheme.colorScheme.primary
                                    else Color.Unspecified,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                )
                                Text(
                                    song.artist,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                )
                            }
                            // Song durations are whole seconds from the song record, formatted
                            // like the bar's times.
                            Text(
                                formatDuration(song.duration),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                                softWrap = false,
                            )
                            // Always calls playNextFromSong. If the song is already current, it
                            // also rebuilds the queue: the id is removed and inserted again at its
                            // own index, so [a, b, c] with b current at index 1 becomes [a, c] and
                            // then [a, b, c]. setQueue then starts at that song and keeps the
                            // current shuffle and source.
                            IconButton(onClick = {
                                store.playNextFromSong(song)
                                if (isCurrent) {
                                    val rest = queueIds.filter { it != song.id }.toMutableList()
                                    rest.add(index, song.id)
                                    store.setQueue(
                                        queueIds = rest,
                                        startSongId = song.id,
                                        shuffle = state.queueShuffle,
                                        source = state.queueSource,
                                    )
                                }
                            }) {
                                Icon(Icons.Default.PlaylistPlay, contentDescription = "Play next", modifier = Modifier.size(18.dp))
                            }
                            // Removes by the row's queue index, which counts songs that have no
                            // row.
                            IconButton(onClick = { store.removeFromQueue(index) }) {
                                Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
