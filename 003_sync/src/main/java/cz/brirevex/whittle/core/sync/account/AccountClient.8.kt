package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * baseUrl is joined directly to paths that start with "/", so it should not end with a slash.
 */
class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /** `DELETE /account/connections/{kind}/{id}` — remove a connected app. */
    suspend fun revokeConnection(app: ConnectedApp) {
        httpClient.delete("$baseUrl/account/connections/${app.kind}/${app.id}") {
            auth()
        }.checked()
    }

    /**
     * `POST /account/tokens` — create an access token with an optional label
     * and return the token from the response.
     */
    suspend fun createToken(label: String?): String {
        val response =
            httpClient.post("$baseUrl/account/tokens") {
                auth()
                // Declaring JSON lets content negotiation serialize CreateTokenRequest into the
                // request body.
                contentType(ContentType.Application.Json)
                setBody(CreateTokenRequest(label))
            }.checked()
        // The body is parsed only after the response passes checked().
        return response.body<CreateTokenResponse>().token
    }
}
