/*
 * Refreshes everything through the store at once, marked as not user-initiated.
 */
package win.taptap.musicmanager.client.store

internal class RefreshAllNow(private val store: AppStore) {
    suspend fun run() { store.refreshAllNow(userInitiated = false) }
}
