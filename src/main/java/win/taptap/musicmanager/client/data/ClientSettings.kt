/*
 * Holds client preferences as one immutable serializable value; every property has a default, so
 * absent keys decode to defaults.
 */
package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable

/**
 * All properties are val, so a change to one setting is made through copy().
 */
@Serializable
data class ClientSettings(
    val offlineMoods: Set<String> = emptySet(),
    val normalizationEnabled: Boolean = true,
    val crossfadeSeconds: Int = 0,
    val diagnosticsEnabled: Boolean = true,
    val deviceId: String = ""
)
