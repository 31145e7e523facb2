package win.taptap.musicmanager.client.store

internal class LoadSearchTarget(
    private val store: AppStore,
    private val moodId: String,
    private val generation: Int,
) {
    suspend fun run() {
        // A failed or null lookup leaves the current search target unchanged.
        val detail = runCatching { store.api.mood(moodId) }.getOrNull() ?: return
        // Ignore responses for a search target that has since been replaced
        if (generation == store.searchTargetGeneration) store.applyMoodDetail(detail)
    }

}
