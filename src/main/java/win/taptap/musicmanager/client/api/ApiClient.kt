package win.taptap.musicmanager.client.api

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import kotlinx.serialization.json.Json
import win.taptap.musicmanager.client.platformEngine

/**
 * The music server's HTTP API. [baseUrl] and [token] are set at sign-in; every call but [login]
 * sends the token as a Bearer header, and an error reply becomes an [ApiException].
 */
class ApiClient {
    var baseUrl: String = ""
    var token: String? = null

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val client = HttpClient(platformEngine()) { expectSuccess = false }

    suspend fun login(username: String, password: String): LoginResponse =
        call(HttpMethod.Post, "/api/auth/login", json.encodeToString(mapOf("username" to username, "password" to password)))

    suspend fun serverInfo(): ServerInfo = call(HttpMethod.Get, "/api/info")

    suspend fun moods(): List<Mood> = call(HttpMethod.Get, "/api/moods")

    suspend fun mood(id: String): MoodDetail = call(HttpMethod.Get, "/api/moods/${id.encodeURLPathPart()}")

    suspend fun createMood(request: CreateMoodRequest): MoodDetail =
        call(HttpMethod.Post, "/api/moods", json.encodeToString(request))

    suspend fun updateMood(id: String, request: UpdateMoodRequest): MoodDetail =
        call(HttpMethod.Patch, "/api/moods/${id.encodeURLPathPart()}", json.encodeToString(request))

    suspend fun deleteMood(id: String) {
        send(HttpMethod.Delete, "/api/moods/${id.encodeURLPathPart()}")
    }

    suspend fun rotateRecommendations(id: String): RecommendationRotation =
        call(HttpMethod.Post, "/api/moods/${id.encodeURLPathPart()}/recommendations/rotate")

    /** Runs discovery for every mood whose refresh time has passed and returns the moods. */
    suspend fun refreshDueMoods(): List<Mood> = call(HttpMethod.Post, "/api/moods/refresh")

    suspend fun startSession(moodId: String): Session =
        call(HttpMethod.Post, "/api/moods/${moodId.encodeURLPathPart()}/session")

    suspend fun addSong(
        moodId: String,
        songId: String? = null,
        source: String? = null,
        externalId: String? = null,
        url: String? = null,
    ): AddSongResponse = call(
        HttpMethod.Post,
        "/api/moods/${moodId.encodeURLPathPart()}/songs",
        json.encodeToString(AddSongRequest(songId, source, externalId, url)),
    )

    suspend fun search(query: String, limit: Int, source: String, moodId: String?): List<SearchResult> =
        call(HttpMethod.Get, "/api/search") {
            parameter("q", query)
            parameter("limit", limit)
            parameter("source", source)
            parameter("moodId", moodId)
        }

    suspend fun uploadLogs(batch: ClientLogBatch): ClientLogsAccepted =
        call(HttpMethod.Post, "/api/client-logs", json.encodeToString(batch))

    /** Stream address for the player, which sends no headers: the token rides in the query. */
    fun streamUrl(songId: String): String =
        "$baseUrl/api/songs/${songId.encodeURLPathPart()}/stream?token=${token.orEmpty().encodeURLParameter()}"

    suspend fun artwork(songId: String): ByteArray =
        send(HttpMethod.Get, "/api/songs/${songId.encodeURLPathPart()}/artwork").readRawBytes()

    /** Fetches an image by its full address, such as a search result's thumbnail. */
    suspend fun image(url: String): ByteArray = checked(client.request(url) {
        method = HttpMethod.Get
        // The token goes only to this server.
        if (url.startsWith("$baseUrl/")) token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }).readRawBytes()

    /** Streams a song's file to [block] while the reply is open. */
    suspend fun <T> download(songId: String, block: suspend (ByteReadChannel) -> T): T =
        client.prepareRequest(baseUrl + "/api/songs/${songId.encodeURLPathPart()}/download") {
            method = HttpMethod.Get
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute { block(checked(it).bodyAsChannel()) }

    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        body: String? = null,
        noinline params: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {},
    ): T = json.decodeFromString(send(method, path, body, params).bodyAsText())

    private suspend fun send(
        method: HttpMethod,
        path: String,
        body: String? = null,
        params: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse = checked(client.request(baseUrl + path) {
        this.method = method
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        if (body != null) setBody(TextContent(body, ContentType.Application.Json))
        params()
    })

    private suspend fun checked(response: HttpResponse): HttpResponse {
        if (response.status.isSuccess()) return response
        val status = response.status.value
        val text = runCatching { response.bodyAsText() }.getOrDefault("")
        val error = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(
            status = status,
            code = error?.code ?: "http_$status",
            message = error?.message?.takeIf { it.isNotBlank() } ?: response.status.description,
            requestId = error?.requestId,
        )
    }
}
