package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Kontrola odpovědi na 401/403. Lze-li tělo přečíst jako chybu zařízení, vyhodí
 * [DeviceRejectedException]; jinak se vrátí beze změny.
 */
internal suspend fun HttpResponse.throwIfDeviceRejected() {
    // Any other status returns without reading the body.
    if (status != HttpStatusCode.Unauthorized && status != HttpStatusCode.Forbidden) return
    // A body that doesn't parse as a device error is ignored, and the caller handles the status
    // itself.
    val body = runCatching { body<DeviceErrorResponse>() }.getOrNull() ?: return
    throw DeviceRejectedException(body.error, body.message)
}

/**
 * Přidá k požadavku hlavičky účtového volání — bearer identitu
 * a (je-li k dispozici) [DEVICE_TOKEN_HEADER].
 */
internal suspend fun HttpRequestBuilder.whittleAuth(idToken: String, deviceToken: String?) {
    header(HttpHeaders.Authorization, "Bearer $idToken")
    // With no device token, the header is omitted rather than sent empty.
    if (deviceToken != null) header(DEVICE_TOKEN_HEADER, deviceToken)
}

/**
 * Wraps the account server's endpoints; every request goes through auth() and every response
 * through checked() before its body is decoded.
 *
 * Paths starting with "/" are appended to baseUrl. Each call runs checked() before decoding.
 */
class AccountClient(
    private val httpClient: HttpClient,
    /** Base origin of the account server. */
    baseUrl: String,
    /** Supplies the ID token of the signed-in account. */
    private val idTokenProvider: suspend () -> String,
    /** Supplies the device token sent alongside the ID token; null when there is none. */
    private val deviceTokenProvider: suspend () -> String?,
) {

    /**
     * Trailing slashes are stripped so each path joins with exactly one slash; "api//" becomes
     * "api", giving "api/account".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /** `POST /devices/register`. */
    suspend fun register(request: RegisterDeviceRequest): RegisterDeviceResponse {
        val response =
            httpClient.post("$baseUrl/devices/register") {
                // The ID token provider runs on every call, and only the ID token is passed; the
                // device token slot stays null for registration.
                whittleAuth(idTokenProvider(), null)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        // The response goes through checked before its body is decoded into
        // RegisterDeviceResponse.
        return response.checked().body()
    }

    suspend fun devices(): List<DeviceInfo> {
        val response: HttpResponse = httpClient.get("$baseUrl/devices") {
            auth()
        }
        // The response passes through checked() before its body is read as a list of DeviceInfo.
        return response.checked().body()
    }

    suspend fun revokeDevice(id: String) {
        val response: HttpResponse = httpClient.delete("$baseUrl/devices/$id") {
            auth()
        }
        // The body is never read; checked() is the only handling of the response.
        response.checked()
    }

    /** Vypoví všechna ostatní registrovaná zařízení; vrátí jejich počet. */
    suspend fun revokeOtherDevices(): Int {
        val response = httpClient.post("$baseUrl/devices/revoke-others") { auth() }
        // The body is decoded only from what checked returns for the response.
        return response.checked().body<RevokeDevicesResponse>().revoked
    }

    /** Smaže účet na serveru. */
    suspend fun deleteAccount() {
        val response = httpClient.delete("$baseUrl/account") { auth() }
        response.checked()
    }

    /** Odhlásí TOHLE zařízení. */
    suspend fun logoutDevice() {
        val response = httpClient.post("$baseUrl/devices/logout") { auth() }
        response.checked()
    }

    /** The authenticated caller's current plan. */
    suspend fun plan(): AccountPlan = httpClient.get("$baseUrl/account/entitlements") { auth() }
        .checked()
        .body()

    /** The authenticated caller's beta status. */
    suspend fun beta(): BetaStatus = httpClient.get("$baseUrl/account/beta") { auth() }
        .checked()
        .body()

    /**
     * Sends an authenticated beta-join request as JSON and returns the resulting beta status.
     */
    suspend fun requestBeta(request: BetaJoinRequest): BetaStatus {
        // Each path starts with a slash, which is why baseUrl is stored without a trailing one.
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

    /**
     * Vrátí MCP resource URL z metadat chráněného zdroje (`/.well-known/.../mcp`).
     */
    suspend fun mcpUrl(): String {
        // Per OAuth protected-resource metadata, the resource path /mcp goes after the well-known
        // segment, not before it.
        val response = httpClient.get("$baseUrl/.well-known/oauth-protected-resource/mcp")
        // Only the resource field is returned; other metadata fields are dropped.
        return response.checked().body<McpResourceMetadata>().resource
    }

    /** Billing info účtu. Vyžaduje Bearer token. */
    suspend fun billing(): BillingInfo {
        val response = httpClient.get("$baseUrl/account/billing") { auth() }
        return response.checked().body()
    }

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
