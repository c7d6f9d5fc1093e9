package cz.brirevex.whittle.core.sync.account

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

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
