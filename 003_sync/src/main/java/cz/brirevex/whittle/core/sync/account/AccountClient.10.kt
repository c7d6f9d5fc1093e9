package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Paths are appended after a slash, so a baseUrl ending in a slash produces doubled slashes.
 */
class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {

    /** Paddle: starts a server-side checkout for the given plan tier and billing period. */
    suspend fun paddleCheckout(tier: PlanTier, yearly: Boolean): BillingLinkResponse =
        httpClient.post("$baseUrl/account/billing/paddle/checkout") {
            auth()
            // Ktor serializes the request object according to this JSON content type.
            contentType(ContentType.Application.Json)
            setBody(BillingCheckoutRequest(tier, yearly))
        }.checked().body()

    /** Paddle: preview of a change to an active subscription. */
    suspend fun previewPaddleChange(tier: PlanTier, yearly: Boolean): PlanChangePreview =
        httpClient.post("$baseUrl/account/billing/paddle/change/preview") {
            auth()
            contentType(ContentType.Application.Json)
            // Sends the same body as checkout, so a preview matches the tier and period a later
            // checkout would use.
            setBody(BillingCheckoutRequest(tier, yearly))
        }.checked().body()

}
