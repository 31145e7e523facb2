package win.taptap.musicmanager.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class PlaybackTest {
    @Test
    fun `a mood plays, pauses, changes song, seeks and goes on at the end`() = withServer { server ->
        val store = freshStore().signedIn(server)
        val moodId = store.moodWithSongs("Mix", "Test Tones")
        store.playMood(moodId)
        val first = store.awaitState("time moving") { it.playing && it.positionSeconds > 1.0 }.current!!
        store.togglePlayPause()
        val held = store.awaitState("paused") { !it.playing }.positionSeconds
        Thread.sleep(1_500)
        assertEquals(held, store.state.value.positionSeconds, 0.3)
        store.togglePlayPause()
        store.awaitState("playing again") { it.playing }
        store.skip()
        val second = store.awaitState("next song") { it.current != first }.current!!
        store.previous()
        store.awaitState("previous song") { it.current == first && it.playing }
        val duration = store.state.value.durationSeconds
        // A part of a second is skipped in the decoded sound, so it must land there too.
        val middle = duration / 2 + 0.5
        store.seekTo(middle)
        store.awaitState("playing on from the middle") { it.current == first && it.playing && it.positionSeconds in middle + 1..middle + 3 }
        store.seekTo(duration - 1)
        assertEquals(second, store.awaitState("the next song after the end") { it.current != first && it.playing }.current)
        assertNotEquals(first, second)
    }
}
