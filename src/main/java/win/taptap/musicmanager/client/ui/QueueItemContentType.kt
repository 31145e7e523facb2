package win.taptap.musicmanager.client.ui

/**
 * Always null for an in-range index. An out-of-range index throws.
 */
class QueueItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Items have no content type; the lookup still checks the index
        this.items[index]
        return null
    }
}
