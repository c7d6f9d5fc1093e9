package cz.brirevex.whittle.core.sync.account

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AccountClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    /** ID token for `POST /devices/register`. */
    private val idTokenProvider: suspend () -> String,
    /** Supplies the device token. */
    private val deviceTokenProvider: suspend () -> String,
) {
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
        return checked(response).body()
    }
}
