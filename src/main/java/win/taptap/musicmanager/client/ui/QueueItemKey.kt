/*
 * Turns an (index, item) key function into a key lookup by index.
 */
package win.taptap.musicmanager.client.ui

class QueueItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return this.key.invoke(index, this.items[index])
    }
}
