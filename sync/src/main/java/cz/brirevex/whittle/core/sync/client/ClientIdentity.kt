package cz.brirevex.whittle.core.sync.client

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * A client's identity on one server connection: its [info], the [serverUrl] it targets and its
 * [updateState].
 */
class ClientIdentity(
    val info: ClientInfo,
    val serverUrl: String,
    val updateState: ClientUpdateState,
)

/**
 * Pripoji `X-Whittle-Client` header ke kazdemu pozadavku mirici na Whittle server a pri odpovedi
 * `426 Upgrade Required` nahlasi [ClientVerdict.Unsupported] do [ClientIdentity.updateState].
 * Pozadavky mimo server header nedostanou a jejich odpovedi se nepocitaji.
 */
fun HttpClient.installClientIdentity(identity: ClientIdentity): HttpClient {
    // Trailing slash is dropped so the prefix test works whether or not serverUrl ends with one.
    val serverBase = identity.serverUrl.trimEnd('/')
    plugin(HttpSend).intercept { request ->
        val toServer = request.url.buildString().startsWith(serverBase)
        if (toServer) request.headers.append(CLIENT_HEADER, identity.info.header)
        val call = execute(request)
        // Only server responses count; a 426 from another host passes through unreported.
        if (toServer && call.response.status == HttpStatusCode.UpgradeRequired) {
            val headers = call.response.headers
            identity.updateState.report(
                ClientVerdict.Unsupported(
                    headers[MIN_VERSION_HEADER],
                    headers[UPDATE_URL_HEADER],
                    headers[CHANNEL_ENDED_HEADER] == "true",
                ),
            )
        }
        // The 426 response is still returned to the caller after reporting.
        call
    }
    return this
}

/**
 * Stahne `/client/policy.json` a vyhodnoti ji pro tohoto klienta. Vraci null pri jakekoliv chybe
 * sitovani/parsovani.
 */
suspend fun HttpClient.checkClientPolicy(identity: ClientIdentity, isWindows: Boolean = false): ClientVerdict? {
    val response = runCatching {
        get(identity.serverUrl.trimEnd('/') + "/client/policy.json")
    }.getOrNull() ?: return null
    if (!response.status.isSuccess()) return null
    val body = runCatching { response.bodyAsText() }.getOrNull() ?: return null
    val policy = ClientPolicy.parse(body) ?: return null
    val verdict = policy.evaluate(identity.info, isWindows)
    // Only Unsupported is reported; other verdicts leave updateState untouched.
    if (verdict is ClientVerdict.Unsupported) identity.updateState.report(verdict)
    return verdict
}
