package cz.brirevex.whittle.core.sync.googletasks

import cz.brirevex.whittle.core.sync.account.whittleAuth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Client for the Google Tasks *connect* routes (`/account/google-tasks*`):
 * status, the browser-consent URL, disconnect, and the delete-after-import toggle.
 *
 * All calls are Whittle-authenticated using the tokens returned by
 * `idTokenProvider` and `deviceTokenProvider`.
 */
class GoogleTasksConnectClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val idTokenProvider: suspend () -> String,
    private val deviceTokenProvider: suspend () -> String? = { null },
) {
    suspend fun status(): GoogleTasksStatus = httpClient.get("$baseUrl/account/google-tasks") {
        // Both providers are called on every request, so each call carries the current tokens. The
        // device token may be null.
        whittleAuth(idTokenProvider(), deviceTokenProvider())
    }.body()

    /** Returns the Google OAuth `authorizeUrl` to open. */
    suspend fun authorizeUrl(): String {
        val response = httpClient.get("$baseUrl/account/google-tasks/authorize") {
            whittleAuth(idTokenProvider(), deviceTokenProvider())
        }
        if (response.status == HttpStatusCode.OK) {
            return response.body<AuthorizeResponse>().authorizeUrl
        }
        // Any status other than 200 counts as unavailable. The server's message is used when the
        // body parses as ErrorResponse; otherwise, or when it has no message, the fixed fallback
        // text is used.
        throw GoogleTasksUnavailableException(
            runCatching { response.body<ErrorResponse>().message }
                .getOrNull() ?: "Google Tasks isn't available right now.",
        )
    }

    /** Disconnect Google Tasks import. */
    suspend fun disconnect() {
        val response = httpClient.delete("$baseUrl/account/google-tasks") {
            whittleAuth(idTokenProvider(), deviceTokenProvider())
        }
        // A refused call throws, so the caller does not take the connection as removed.
        if (!response.status.isSuccess()) throw GoogleTasksUnavailableException("Disconnect failed: ${response.status}")
    }

    /** Updates the delete-after-import setting. */
    suspend fun updateDeleteAfterImport(deleteAfterImport: Boolean) {
        val response = httpClient.patch("$baseUrl/account/google-tasks") {
            whittleAuth(idTokenProvider(), deviceTokenProvider())
            // The JSON content type lets the client's serializer encode UpdateSettingsRequest as
            // the body.
            contentType(ContentType.Application.Json)
            setBody(UpdateSettingsRequest(deleteAfterImport))
        }
        // A refused change throws, so the caller does not show a value the server never stored.
        if (!response.status.isSuccess()) throw GoogleTasksUnavailableException("Settings update failed: ${response.status}")
    }
}
