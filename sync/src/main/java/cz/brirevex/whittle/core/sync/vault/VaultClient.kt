/*
 * Wraps the server's vault HTTP endpoints in Ktor calls. Each method builds a request, attaches
 * auth headers through auth() (directly or via json()), executes it, and passes the response to
 * checked(), which throws before any body is decoded. Every method except list() addresses one
 * vault through baseUrl(), so a client built without a vaultId must first be retargeted with
 * forVault. Clients are immutable: forVault returns a new instance that reuses the same HttpClient
 * and token providers.
 */
package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.sync.account.throwIfDeviceRejected
import cz.brirevex.whittle.core.sync.account.whittleAuth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Client for the `/vaults` endpoints. The vault in use is passed to the
 * constructor and switched through [forVault] rather than per call.
 */
class VaultClient(
  private val httpClient: HttpClient,
  private val serverUrl: String,
  private val idTokenProvider: suspend () -> String,
  private val deviceTokenProvider: suspend () -> String?,
  private val vaultId: String? = null,
) {
  /**
   * Throws IllegalStateException when vaultId is null. Because this runs while the request is
   * being built, the call fails before anything is sent. For example, serverUrl S with id v gives
   * S/vaults/v.
   */
  private fun baseUrl() = "$serverUrl/vaults/${vaultId ?: error("No vault picked")}"

  /** A copy of this client aimed at another vault. */
  fun forVault(id: String) = VaultClient(httpClient, serverUrl, idTokenProvider, deviceTokenProvider, id)

  /** The caller’s vaults. */
  suspend fun list(): VaultListResponse {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        // Uses the collection path rather than baseUrl(), so this works on a client with no vault
        // picked.
        url("$serverUrl/vaults")
        auth()
        method = HttpMethod.Get
      },
      httpClient,
    ).execute()
    // checked() runs before body(), so an error response is never decoded as VaultListResponse.
    return checked(response).body()
  }

  /** This vault’s state. */
  suspend fun state(): VaultState {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        url(baseUrl())
        auth()
        method = HttpMethod.Get
      },
      httpClient,
    ).execute()
    return checked(response).body()
  }

  /** Rename the vault. */
  suspend fun rename(request: VaultRenameRequest) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Put
        url("${baseUrl()}/name")
        // json() calls auth() itself, so write requests carry the same credentials as the GETs.
        json(request)
      },
      httpClient,
    ).execute()
    checked(response)
  }

  suspend fun setup(request: VaultSetupRequest) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url("${baseUrl()}/setup")
        json(request)
      },
      httpClient,
    ).execute()
    checked(response)
  }

  /** Publish this device’s vault public key. */
  suspend fun registerDeviceKey(publicKey: String) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url("${baseUrl()}/device-key")
        json(VaultDeviceKeyRequest(publicKey))
      },
      httpClient,
    ).execute()
    checked(response)
  }

  suspend fun setRecipients(request: VaultRecipientsRequest) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Put
        url("${baseUrl()}/recipients")
        json(request)
      },
      httpClient,
    ).execute()
    checked(response)
  }

  /** Forget a device’s recipient row; a row that is already gone counts as done. */
  suspend fun removeDevice(deviceId: String) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Delete
        url("${baseUrl()}/recipients/$deviceId")
        auth()
      },
      httpClient,
    ).execute()
    // A 404 is accepted here, so removing the same device twice does not throw.
    checked(response, allowNotFound = true)
  }

  suspend fun items(since: Long): VaultItemsResponse {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        url("${baseUrl()}/items")
        auth()
        // Sent as a query parameter, so since = 0 yields .../items?since=0.
        parameter("since", since)
        method = HttpMethod.Get
      },
      httpClient,
    ).execute()
    return checked(response).body()
  }

  suspend fun push(request: VaultPushRequest): VaultPushResponse {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url("${baseUrl()}/items")
        json(request)
      },
      httpClient,
    ).execute()
    return checked(response).body()
  }

  suspend fun rotate(request: VaultRotateRequest) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url("${baseUrl()}/rotate")
        json(request)
      },
      httpClient,
    ).execute()
    checked(response)
  }

  /** `DELETE` on the vault itself. */
  suspend fun reset() {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        url(baseUrl())
        auth()
        method = HttpMethod.Delete
      },
      httpClient,
    ).execute()
    checked(response)
  }

  /** Signed `POST /delete` for this vault. */
  suspend fun deleteSigned(request: VaultDeleteRequest) {
    val response = HttpStatement(
      HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url("${baseUrl()}/delete")
        json(request)
      },
      httpClient,
    ).execute()
    checked(response)
  }

  /**
   * Both providers are invoked on every request, so refreshed tokens take effect without
   * rebuilding the client. A null device token is passed through to whittleAuth unchanged.
   */
  private suspend fun HttpRequestBuilder.auth() {
    whittleAuth(idTokenProvider(), deviceTokenProvider())
  }

  /**
   * Inline with a reified T so setBody keeps the body's static type for serialization.
   */
  private suspend inline fun <reified T> HttpRequestBuilder.json(body: T) {
    auth()
    contentType(ContentType.Application.Json)
    setBody(body)
  }

  /** Throws [VaultApiException] on a failed status, using the server’s error body when it parses. */
  private suspend fun checked(response: HttpResponse, allowNotFound: Boolean = false): HttpResponse {
    // Runs before the status check, so anything it throws preempts both allowNotFound and the
    // generic error mapping.
    response.throwIfDeviceRejected()
    // A 404 passes only when allowNotFound is true. A 404 without that flag, or a 500, falls into
    // the error branch.
    val ok = response.status.isSuccess() ||
      (allowNotFound && response.status == HttpStatusCode.NotFound)
    if (!ok) {
      // runCatching turns an empty or unparsable error body into null. In that case a 503 with a
      // plain-text body gives error "http_503" and message "Vault call failed: 503 Service
      // Unavailable".
      val err = runCatching { response.body<VaultErrorResponse>() }.getOrNull()
      throw VaultApiException(err?.error ?: "http_${response.status.value}",
        err?.message ?: "Vault call failed: ${response.status}")
    }
    // Returns the same response so callers can chain body() on it.
    return response
  }
}
