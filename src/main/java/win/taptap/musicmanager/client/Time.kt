package win.taptap.musicmanager.client

import kotlinx.datetime.Clock

/** Wall-clock time in epoch milliseconds. */
fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()
