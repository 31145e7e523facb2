/*
 * Exercises the sleep timer on a playing mood. A 15-minute countdown must start ticking and can be
 * turned off. Sleep after the track must pause at the track's end on the same song. The countdown
 * function itself, run with a short wait, must pause the player and clear the remaining time.
 */
package win.taptap.musicmanager.client

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import win.taptap.musicmanager.client.store.sleepCountdown

class SleepTimerTest {
    @Test
    fun `the timer counts down, sleeps after the track, turns off, and pauses when it runs out`() = withServer { server ->
        val store = freshStore().signedIn(server)
        store.playMood(store.moodWithSongs("A", "Test Tones"))
        val song = store.awaitState("playing") { it.playing }.current
        store.setSleepTimer(15)
        // Fifteen minutes is 900 seconds; null counts as 900 so the wait cannot pass before the
        // timer is set.
        store.awaitState("counting down") { (it.sleepTimerRemainingSeconds ?: 900) < 899 }
        store.setSleepTimer(null)
        store.awaitState("turned off") { it.sleepTimerRemainingSeconds == null }

        store.setSleepAfterTrack()
        store.awaitState("after this track") { it.sleepAtTrackEnd }
        // Seeking to one second before the end makes the track finish quickly.
        store.seekTo(store.state.value.durationSeconds - 1)
        val slept = store.awaitState("paused at the end") { !it.sleepAtTrackEnd && !it.playing }
        // The same song is still current, so the player paused instead of moving on.
        assertEquals(song, slept.current)

        store.togglePlayPause()
        store.awaitState("playing again") { it.playing }
        // The countdown's own code, with a shorter wait.
        runBlocking { store.sleepCountdown(this, longArrayOf(2)) }
        // runBlocking returns only after the countdown ends, so the player can be checked at once.
        assertFalse(store.player.isPlaying)
        assertEquals(null, store.awaitState("paused by the timer") { !it.playing }.sleepTimerRemainingSeconds)
    }
}
