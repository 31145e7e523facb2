/*
 * Orders levels by severity, which AppLog compares with its minimum and its WARN flush threshold.
 */
package win.taptap.musicmanager.client.logging

/** Client diagnostic severities. */
enum class LogLevel(val label: String, val severity: Int) {
    DEBUG(label = "debug", severity = 0),
    INFO(label = "info", severity = 1),
    WARN(label = "warn", severity = 2),
    ERROR(label = "error", severity = 3),
}
