package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class QueueTest {
    @Test
    fun `the queue is shuffled, reordered, pruned and played from, and the player follows it`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val id = store.moodWithSongs("All", "e")
        store.playMood(id)
        val start = store.awaitState("five upcoming songs") { it.current != null && it.queue.size == 5 }.queue
        var shuffled = start
        for (attempt in 1..5) {
            store.setQueueShuffle(true)
            shuffled = store.awaitState("shuffled") { it.queueShuffle }.queue
            if (shuffled != start) break
            store.setQueueShuffle(false)
            store.awaitState("shuffle off") { !it.queueShuffle }
        }
        assertNotEquals(start, shuffled)
        assertEquals(start.toSet(), shuffled.toSet())
        store.setQueueShuffle(false)
        assertEquals(shuffled, store.awaitState("shuffle off") { !it.queueShuffle }.queue)

        val (a, b, c, d, e) = shuffled
        store.moveInQueue(2, 0)
        store.awaitState("moved") { it.queue == listOf(c, a, b, d, e) }
        store.removeFromQueue(1)
        store.awaitState("removed") { it.queue == listOf(c, b, d, e) }
        store.playNextFromSong(e)
        store.awaitState("play next") { it.queue == listOf(e, c, b, d) }
        store.skip()
        store.awaitState("the song moved to the front plays next") { it.current == e && it.queue == listOf(c, b, d) }
        store.playQueueIndex(1)
        store.awaitState("the tapped entry") { it.current == b && it.queue == listOf(d) && it.playing }
    }
}
