package win.taptap.musicmanager.client.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import win.taptap.musicmanager.client.api.ApiException
import win.taptap.musicmanager.client.api.ClientLogBatch
import win.taptap.musicmanager.client.api.ClientLogEntry
import win.taptap.musicmanager.client.currentTimeMillis
import win.taptap.musicmanager.client.logging.AppLog
import win.taptap.musicmanager.client.platformName

/**
 * Sends the pending log records in batches of [batchSize] and drops what the server took. A
 * background upload waits [minGapMs] after the last one and stops for a server without the
 * endpoint; one the user asked for goes at once and reports its failure.
 */
internal class UploadLogs(
    private val store: AppStore,
    private val userInitiated: Boolean,
    private val batchSize: Int,
    private val minGapMs: Long,
) {
    suspend fun run() {
        val state = store._state.value
        if (!state.authenticated || !state.diagnosticsEnabled || state.logUploading) return
        if (!userInitiated && (!state.logUploadSupported || currentTimeMillis() - store.lastLogUploadAttemptAt < minGapMs)) return
        store.lastLogUploadAttemptAt = currentTimeMillis()
        store._state.update { it.copy(logUploading = true, logUploadSupported = true) }
        try {
            // Bounded, so records logged during the upload wait for the next one.
            repeat(AppLog.pendingCount() / batchSize + 1) {
                val batch = AppLog.pending(batchSize).takeIf { it.isNotEmpty() } ?: return@repeat
                val entries = batch.map { ClientLogEntry(it.timestamp, it.level, it.tag, it.message, it.detail, it.sessionId) }
                try {
                    val accepted = store.api.uploadLogs(ClientLogBatch(store.deviceId, platformName, "0.5.0", entries))
                    AppLog.markUploaded(batch.take(accepted.accepted).map { it.id }.toSet())
                } catch (e: ApiException) {
                    when (e.status) {
                        in REJECTED_LOG_STATUSES -> AppLog.markUploaded(batch.map { it.id }.toSet())
                        404, 405, 501 -> {
                            store._state.update { it.copy(logUploadSupported = false) }
                            return
                        }
                        else -> throw e
                    }
                }
            }
            store._state.update { it.copy(lastLogUploadAt = currentTimeMillis()) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (userInitiated) store.message(t)
        } finally {
            store._state.update { it.copy(logUploading = false, pendingLogCount = AppLog.pendingCount()) }
        }
    }
}
