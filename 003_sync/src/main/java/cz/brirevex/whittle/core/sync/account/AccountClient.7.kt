package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Paths are appended after a slash, so baseUrl should not end with one, or the requests will
 * contain "//".
 */
public class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /** `POST /account/consent` — record consent to [termsVersion]; returns the consent status. */
    public suspend fun acceptConsent(termsVersion: String): ConsentStatus =
        httpClient.post("$baseUrl/account/consent") {
            auth()
            // The JSON content type tells Ktor's content negotiation to serialize the request
            // object as JSON.
            contentType(ContentType.Application.Json)
            setBody(AcceptConsentRequest(termsVersion))
        }.checked().body()

    /** `GET /account/connections` — the apps connected to this account. */
    public suspend fun connections(): List<ConnectedApp> =
        httpClient.get("$baseUrl/account/connections") { auth() }.checked().body()
}
