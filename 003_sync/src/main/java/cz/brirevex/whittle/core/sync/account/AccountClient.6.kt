package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Wraps the account server's endpoints; every request goes through auth() and every response
 * through checked() before its body is decoded.
 */
class AccountClient(
    private val httpClient: HttpClient,
    /** Base origin of the account server; no trailing slash. */
    private val baseUrl: String,
) {
    /**
     * Sends an authenticated beta-join request as JSON and returns the resulting beta status.
     */
    suspend fun requestBeta(request: BetaJoinRequest): BetaStatus {
        // Each path starts with a slash, which is why baseUrl must not end with one.
        val response: HttpResponse = httpClient.post("$baseUrl/account/beta/request") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // If checked() throws, the body is never decoded.
        return response.checked().body()
    }

    /**
     * Fetches the account's consent status.
     */
    suspend fun consent(): ConsentStatus {
        val response = httpClient.get("$baseUrl/account/consent") { auth() }
        return response.checked().body()
    }
}
