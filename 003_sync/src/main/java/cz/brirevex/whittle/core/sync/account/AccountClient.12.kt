package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    /** Supplies the ID token of the signed-in account. */
    private val idTokenProvider: suspend () -> String,
    /** Supplies the device token sent alongside the ID token. */
    private val deviceTokenProvider: suspend () -> String,
) {

    /**
     * Sends a Google Play purchase token to the server for verification and returns the
     * resulting plan.
     *
     * Throws [AccountException] when the request does not succeed.
     */
    suspend fun verifyPlayPurchase(purchaseToken: String): AccountPlan {
        val response = httpClient.post("$baseUrl/account/billing/play") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(PlayPurchaseRequest(purchaseToken))
        }.checked()
        // The body is parsed as AccountPlan only after checked() passes.
        return response.body()
    }

    /** Sets the auth headers from the ID token and the device token on an account request. */
    private suspend fun HttpRequestBuilder.auth() {
        // Both providers are called on every request, so each call gets fresh tokens; the ID token
        // is fetched before the device token.
        val idToken = idTokenProvider()
        val deviceToken = deviceTokenProvider()
        whittleAuth(idToken, deviceToken)
    }

    /** Throws if the server rejected the device or the response status is not a success. */
    private suspend fun HttpResponse.checked(): HttpResponse {
        // The device-rejection check runs before the status check, so a rejected device is
        // reported by that check instead of the generic AccountException.
        throwIfDeviceRejected()
        if (!status.isSuccess()) {
            // Only the encoded path goes into the message, without the host or query.
            throw AccountException("${call.request.url.encodedPath} failed: $status")
        }
        return this
    }
}
