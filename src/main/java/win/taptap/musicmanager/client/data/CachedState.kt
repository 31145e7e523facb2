package win.taptap.musicmanager.client.data

import kotlinx.serialization.Serializable
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail

/** The moods and the mood details last seen, shown at the next start before the server answers. */
@Serializable
data class CachedState(
    val version: Int = 3,
    val moods: List<Mood> = emptyList(),
    val details: List<MoodDetail> = emptyList(),
)
