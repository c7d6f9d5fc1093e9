package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post

class AccountClient(
    private val httpClient: HttpClient,
    baseUrl: String,
) {

    /**
     * Trailing slashes are stripped so each path joins with exactly one slash; "api//" becomes
     * "api", giving "api/account".
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /** Vypoví všechna ostatní registrovaná zařízení; vrátí jejich počet. */
    suspend fun revokeOtherDevices(): Int {
        val response = httpClient.post("$baseUrl/devices/revoke-others") { auth(this) }
        // The body is decoded only from what checked returns for the response.
        return checked(response).body<RevokeDevicesResponse>().revoked
    }

    /** Smaže účet na serveru. */
    suspend fun deleteAccount() {
        val response = httpClient.delete("$baseUrl/account") { auth(this) }
        checked(response)
    }

    /** Odhlásí TOHLE zařízení. */
    suspend fun logoutDevice() {
        val response = httpClient.post("$baseUrl/devices/logout") { auth(this) }
        checked(response)
    }
}
