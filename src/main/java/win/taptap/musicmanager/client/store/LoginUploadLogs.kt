/*
 * Uploads logs through the store, marking the upload as user-initiated.
 */
package win.taptap.musicmanager.client.store

internal class LoginUploadLogs(private val store: AppStore) {
    suspend fun run() { store.uploadLogs(userInitiated = true) }
}
