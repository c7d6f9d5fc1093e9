package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    suspend fun changePaddlePlan(tier: PlanTier, yearly: Boolean): AccountPlan {
        val response = httpClient.post("$baseUrl/account/billing/paddle/change") {
            // The JSON content type lets the installed serializer encode the request object;
            // without it setBody has no converter to pick.
            auth(); contentType(ContentType.Application.Json)
            setBody(BillingCheckoutRequest(tier, yearly))
        }.checked()
        return response.body()
    }

    /**
     * Posts with no body, so no content type is set.
     */
    suspend fun billingPortal(): BillingLinkResponse {
        val response = httpClient.post("$baseUrl/account/billing/portal") {
            auth()
        }.checked()
        return response.body()
    }
}
