/*
 * Removes a song from the queue, finding its index by id at the moment it is called.
 */
package win.taptap.musicmanager.client.ui

import win.taptap.musicmanager.client.api.Song
import win.taptap.musicmanager.client.store.AppStore

internal class RemoveFromQueueAction(private val store: AppStore, private val song: Song) : () -> Unit {
    override operator fun invoke() {
        // If the same id appears more than once, only the first match is removed.
        val index = this.store.state.value.queue.indexOfFirst { it.id == this.song.id }
        if (index >= 0) {
            this.store.removeFromQueue(index)
        }
    }
}
