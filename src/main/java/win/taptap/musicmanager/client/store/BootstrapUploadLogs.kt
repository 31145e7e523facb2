package win.taptap.musicmanager.client.store

import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the app logs with the default options.
 */
internal suspend fun CoroutineScope.bootstrapUploadLogs(store: AppStore) { store.uploadLogs() }
