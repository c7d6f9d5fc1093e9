package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {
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

}
