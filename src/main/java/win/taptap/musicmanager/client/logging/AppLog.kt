/*
 * Keeps a size-capped, in-memory list of redacted diagnostic records, persists it as JSON through
 * AppStorage, and hands it out oldest-first for upload. Nothing is written until init or attach
 * supplies storage. Each log call redacts and truncates its text, appends a record under
 * withLogLock, then writes at once for WARN and above or schedules a delayed write on the attached
 * scope. markUploaded removes sent ids and rewrites the file, and setOwner empties the buffer when
 * a different known account signs in.
 */
package win.taptap.musicmanager.client.logging

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import win.taptap.musicmanager.client.currentTimeMillis
import win.taptap.musicmanager.client.data.AppStorage
import win.taptap.musicmanager.client.platformName
import win.taptap.musicmanager.client.withLogLock

/**
 * Local application diagnostics with secret redaction, persisted to [FILE].
 */
object AppLog {
    const val FILE = "logs.json"
    /**
     * When this cap is exceeded, log drops records from the front, so a 501st record evicts the
     * oldest.
     */
    const val MAX_ENTRIES = 500

    /**
     * Limits are applied after redaction and trimming, so a masked secret never reappears by being
     * cut short.
     */
    private const val MAX_MESSAGE = 2_000
    private const val MAX_DETAIL = 8_000
    private const val MAX_TAG = 48
    private const val FLUSH_DELAY_MS = 1_500L

    /**
     * A stored file with unknown keys still decodes, and null fields such as detail are left out
     * of the output.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    /**
     * Group 1 keeps the prefix, so "Bearer abcdefgh12" becomes "Bearer ***"; tokens shorter than
     * eight characters are not matched.
     */
    private val bearer = Regex("(?i)\\b(bearer\\s+)[A-Za-z0-9._~+/=-]{8,}")
    private val authorization = Regex("(?i)\\b(authorization\\s*:\\s*)[^\\r\\n]+")
    /**
     * For example, "token=abc&x=1" becomes "token=***&x=1".
     */
    private val querySecret = Regex("(?i)(\\b(?:token|access_token|password|passwd|arl|key)=)[^&\\s\"'<>]+")
    /**
     * Group 2 restores the closing quote, so {"key":"v"} becomes {"key":"***"}.
     */
    private val jsonSecret = Regex("(?i)(\"(?:token|access_token|password|arl|key)\"\\s*:\\s*\")[^\"]*(\")")

    private var storage: AppStorage? = null
    /**
     * While this is null, every log flushes synchronously instead of being debounced.
     */
    private var scope: CoroutineScope? = null
    private var flushJob: Job? = null
    private var entries = mutableListOf<LogRecord>()
    private var nextId = 1L
    private var owner: String? = null
    private var collecting = true
    private var minimum = LogLevel.INFO
    /**
     * Created once per process load, and every record carries it.
     */
    private var sessionId = newSessionId()

    fun attach(storage: AppStorage, scope: CoroutineScope) {
        // A repeated attach only swaps the scope and keeps the loaded buffer.
        if (this.storage == null) init(storage)
        this.scope = scope
    }

    fun init(storage: AppStorage) {
        withLogLock {
            this.storage = storage
            val persisted = runCatching {
                storage.read(FILE)?.let { json.decodeFromString<StoredLogs>(it) }
            }.getOrNull()
            entries = persisted?.entries?.toMutableList() ?: mutableListOf()
            // Takes the larger of the stored counter and the highest id plus one, so ids are not
            // reused; a stored counter of 5 with an entry id of 9 gives 10.
            nextId = maxOf(persisted?.nextId ?: 1L, entries.maxOfOrNull { it.id }?.plus(1L) ?: 1L)
            owner = persisted?.owner
        }
        // This record goes through log, so the collecting flag and the minimum level apply to it.
        info("app", "Started AudioManager 0.5.0 on $platformName")
    }

    /** Enables or disables collection immediately. */
    fun setCollecting(enabled: Boolean) {
        collecting = enabled
    }

    fun setMinimumLevel(level: LogLevel) {
        minimum = level
    }

    /**
     * Binds pending diagnostics to the signed-in account. A login/account switch discards the prior
     * buffer so one user's local data cannot be uploaded under another account.
     */
    fun setOwner(name: String?) {
        val changed = withLogLock {
            // Clears only on a switch between two known accounts. A first sign-in or a sign-out
            // (null) keeps the buffered records, and a sign-out keeps the last account too, so a
            // different account signing in next still clears them.
            val mustClear = owner != null && name != null && owner != name
            if (mustClear) {
                entries.clear()
                nextId = 1L
            }
            if (name != null) owner = name
            mustClear
        }
        // Writes only after a clear, so the file no longer holds the previous account's records.
        if (changed) flushNow()
    }

    fun ownerName(): String? = withLogLock { owner }

    fun debug(tag: String, message: String, error: Throwable? = null) =
        log(LogLevel.DEBUG, tag, message, error)

    fun info(tag: String, message: String, error: Throwable? = null) =
        log(LogLevel.INFO, tag, message, error)

    fun warn(tag: String, message: String, error: Throwable? = null) =
        log(LogLevel.WARN, tag, message, error)

    fun error(tag: String, message: String, error: Throwable? = null) =
        log(LogLevel.ERROR, tag, message, error)

    /** Oldest-first records ready for the next bounded upload batch. */
    fun pending(limit: Int = 100): List<LogRecord> = withLogLock {
        // A limit of 0 or below is treated as 1.
        entries.take(limit.coerceAtLeast(1))
    }

    fun pendingCount(): Int = withLogLock { entries.size }

    fun markUploaded(ids: Set<Long>) {
        // An empty set skips both the lock and the file rewrite.
        if (ids.isEmpty()) return
        withLogLock { entries.removeAll { it.id in ids } }
        flushNow()
    }

    /** Removes all local diagnostics, including the persisted file. */
    fun clear() {
        withLogLock {
            entries.clear()
            nextId = 1L
            owner = null
        }
        // Delete failures are ignored, and nothing is deleted before storage is set.
        runCatching { storage?.delete(FILE) }
    }

    /** Flushes synchronously. */
    fun flushNow() {
        val target = storage ?: return
        // Written under the lock too, so an older snapshot can't land after a newer one.
        withLogLock {
            val snapshot = StoredLogs(nextId = nextId, owner = owner, entries = entries.toList())
            // Write failures are swallowed, and the in-memory buffer stays unchanged.
            runCatching { target.write(FILE, json.encodeToString(snapshot)) }
        }
    }

    fun redact(value: String): String {
        var result = value
        result = bearer.replace(result) { it.groupValues[1] + "***" }
        result = authorization.replace(result) { it.groupValues[1] + "***" }
        result = querySecret.replace(result) { it.groupValues[1] + "***" }
        result = jsonSecret.replace(result) { it.groupValues[1] + "***" + it.groupValues[2] }
        return result
    }

    private fun log(level: LogLevel, rawTag: String, rawMessage: String, error: Throwable?) {
        // Dropped records cost no redaction work and use no id.
        if (!collecting || level.severity < minimum.severity) return
        val tag = redact(rawTag).trim().take(MAX_TAG).ifBlank { "app" }
        val message = redact(rawMessage).trim().take(MAX_MESSAGE).ifBlank { "(empty)" }
        // The full stack trace is redacted and truncated, and becomes null when there is no error
        // or the trace is blank.
        val detail = error?.stackTraceToString()
            ?.let { redact(it).take(MAX_DETAIL) }
            ?.takeIf { it.isNotBlank() }

        withLogLock {
            entries += LogRecord(
                id = nextId,
                timestamp = currentTimeMillis(),
                level = level.label,
                tag = tag,
                message = message,
                detail = detail,
                sessionId = sessionId,
            )
            nextId += 1
            while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        }

        // Mirror the sanitized record to stdout.
        println("${level.label.uppercase()}/$tag: $message")
        // Warnings and errors reach storage at once, while lower levels are batched.
        if (level.severity >= LogLevel.WARN.severity) flushNow() else scheduleFlush()
    }

    private fun scheduleFlush() {
        val currentScope = scope
        if (currentScope == null) {
            flushNow()
            return
        }
        // At most one delayed write is pending, and records logged during the delay share it.
        if (flushJob?.isActive == true) return
        flushJob = currentScope.launch {
            delay(FLUSH_DELAY_MS)
            // Cleared before the write, so a record logged during the write schedules another one.
            flushJob = null
            flushNow()
        }
    }

    private fun newSessionId(): String {
        val random = buildString {
            // Two random 32-bit values are each written as 8 hex digits, giving "run-" plus 16 hex
            // characters.
            repeat(2) { append(Random.nextInt().toUInt().toString(16).padStart(8, '0')) }
        }
        return "run-$random"
    }
}
