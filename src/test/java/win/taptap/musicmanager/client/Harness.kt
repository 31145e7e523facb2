package win.taptap.musicmanager.client

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlin.test.fail
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

/** stubs/server.py on a free loopback port, with the users alice and bob. */
class TestServer : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://localhost:$port"
    private var process: Process? = null

    init {
        start()
    }

    fun start() {
        val started = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--user", "alice:secret", "--user", "bob:hunter2")
            .redirectErrorStream(true).start()
        val line = started.inputStream.bufferedReader().readLine()
        check(line?.startsWith("listening") == true) { "server did not start: $line" }
        process = started
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    override fun close() = stop()

    /** A GET with the given token, for looking at what the server holds. */
    fun get(path: String, token: String): String {
        val connection = URI("$url$path").toURL().openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.inputStream.bufferedReader().readText()
    }
}

/** The folder DesktopStorage uses under the tests' XDG_DATA_HOME. */
val dataDir = File(System.getenv("XDG_DATA_HOME") ?: error("XDG_DATA_HOME is not set"), "AudioManager")

/** A store wired as App() wires it, on an empty data folder. */
fun freshStore(): AppStore {
    dataDir.deleteRecursively()
    return createAppStore().also { it.start() }
}

/** A new store on what the last one saved, as at the next start of the program. */
fun restart(old: AppStore): AppStore {
    old.player.release()
    return createAppStore().also { it.start() }
}

fun AppStore.awaitState(what: String, timeoutMs: Long = 15_000, condition: (AppState) -> Boolean): AppState {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        state.value.takeIf(condition)?.let { return it }
        Thread.sleep(50)
    }
    fail("timed out waiting for $what; state: ${state.value}")
}

/** Waits for the next message after [since] and returns it. */
fun AppStore.awaitMessage(since: Long): AppState = awaitState("a message") { it.messageId > since }

fun AppStore.signedIn(server: TestServer, user: String = "alice", password: String = "secret"): AppStore {
    signIn(server.url, user, password)
    awaitState("signed in with server info") { it.authenticated && it.serverInfo != null && !it.loading }
    return this
}

/** Creates a mood and adds the catalog songs whose title or artist has [query], waiting for their downloads. */
fun AppStore.moodWithSongs(name: String, query: String, genres: List<String> = emptyList()): String {
    createMood(name, null, genres, null, "deezer", 50, 0, 3, 24)
    val moodId = awaitState("mood $name") { s -> s.moods.any { it.name == name } }.moods.first { it.name == name }.id
    setSearchMood(moodId)
    setSearchQuery(query)
    val results = awaitState("results for $query") { s -> s.searchResults.isNotEmpty() && !s.searching && s.searchTargetMoodId == moodId && s.searchResults.all { it.matches(query) } }.searchResults
    results.forEach { addSearchResult(it) }
    awaitState("${results.size} songs in $name", timeoutMs = 30_000) { s -> s.moods.first { it.id == moodId }.songCount == results.size }
    return moodId
}

/** Whether the stand-in server's search would list this result for [query]. */
fun SearchResult.matches(query: String) = query.lowercase().let { it in title.lowercase() || it in artist.lowercase() }

/** Runs a test against a fresh stand-in server; the test's own value is dropped, as JUnit wants. */
fun withServer(test: (TestServer) -> Unit) = TestServer().use(test)
