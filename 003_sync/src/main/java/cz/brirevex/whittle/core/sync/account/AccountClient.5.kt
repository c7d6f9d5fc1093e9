package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Paths starting with "/" are appended to baseUrl, so baseUrl should carry no trailing slash. Each
 * call runs checked() before decoding.
 */
class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
    /** The authenticated caller's current plan. */
    suspend fun plan(): AccountPlan = httpClient.get("$baseUrl/account/entitlements") { auth() }
        .checked()
        .body()

    /** The authenticated caller's beta status. */
    suspend fun beta(): BetaStatus = httpClient.get("$baseUrl/account/beta") { auth() }
        .checked()
        .body()

}
