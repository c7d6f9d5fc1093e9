/*
 * Signs in with Google and returns the ID token. idToken makes a fresh verifier and state, starts
 * the loopback listener before opening the browser, and waits on a deferred that the listener's
 * handler completes. exchange then posts the code to the token endpoint and takes id_token from
 * the JSON reply. The listener lives for one call only.
 */
package cz.brirevex.whittle.desktop.auth

import com.sun.net.httpserver.HttpServer
import cz.brirevex.whittle.core.sync.account.GoogleSignInCancelledException
import cz.brirevex.whittle.core.sync.account.GoogleSignInFailedException
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.awt.Desktop
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * "Sign in with Google" for the desktop: the OAuth flow for installed programs with a loopback
 * redirect. A one-shot HTTP listener on 127.0.0.1 (random port) receives the browser's redirect,
 * the browser is sent to [authorizeUrl], and the returned code (PKCE-bound) is exchanged at
 * [tokenUrl] for the Google ID token.
 */
class GoogleDesktopSignIn(
    private val httpClient: HttpClient,
    private val clientId: String,
    /** Google's desktop clients carry a secret that is not confidential; null when none. */
    private val clientSecret: String? = null,
    private val authorizeUrl: String = "https://accounts.google.com/o/oauth2/v2/auth",
    private val tokenUrl: String = "https://oauth2.googleapis.com/token",
    /** Throws when no browser can be opened (the sign-in then fails at once instead of waiting out [timeout]). */
    private val openBrowser: (String) -> Unit = { Desktop.getDesktop().browse(URI(it)) },
    /** How long the browser may take before the sign-in counts as cancelled. */
    private val timeout: Duration = 5.minutes,
) {
    private val random = SecureRandom()

    /** Runs the whole flow; throws [GoogleSignInCancelledException] when no answer comes back. */
    suspend fun idToken(): String {
        // A new verifier per attempt. Only its SHA-256 challenge goes to the browser; the verifier
        // itself is sent only in the token exchange.
        val verifier = randomToken()
        val state = randomToken()
        // Completed at most once, by the listener's thread, and awaited here. A second matching
        // request finds it already complete and changes nothing.
        val reply = CompletableDeferred<Map<String, String>>()
        // Port 0 lets the system pick a free port, which is read back below for the redirect URI.
        // Binding to the loopback address keeps other machines out.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val query = parseQuery(exchange.requestURI.rawQuery)
            val page = "<html><body>You can close this window and return to Whittle.</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
            // Only the redirect carrying our state counts; stray requests (favicon) are ignored.
            if (query["state"] == state) reply.complete(query)
        }
        // Started before the browser opens, so the redirect cannot arrive ahead of the listener.
        server.start()
        try {
            val redirectUri = "http://127.0.0.1:${server.address.port}"
            // formEncode encodes the values only, so the scope goes out as openid+email+profile.
            // The keys are plain ASCII and go as they are.
            val consentUrl = authorizeUrl + "?" + formEncode(
                "client_id" to clientId,
                "redirect_uri" to redirectUri,
                "response_type" to "code",
                "scope" to "openid email profile",
                "code_challenge" to challenge(verifier),
                "code_challenge_method" to "S256",
                "state" to state,
                "prompt" to "select_account",
            )
            try {
                openBrowser(consentUrl)
            } catch (e: Exception) {
                throw GoogleSignInFailedException("No browser could be opened: $e")
            }
            val answer = withTimeoutOrNull(timeout) { reply.await() } ?: throw GoogleSignInCancelledException()
            // A code always wins. Without one, access_denied means the user declined, any other
            // error text is passed on, and a reply with neither gets a fixed message.
            val code = answer["code"] ?: when (answer["error"]) {
                "access_denied" -> throw GoogleSignInCancelledException()
                else -> throw GoogleSignInFailedException(answer["error"] ?: "No authorization code.")
            }
            // The same redirect URI is sent again, because the token endpoint matches it against
            // the one in the consent request.
            return exchange(code, verifier, redirectUri)
        } finally {
            // Runs on success, on every exception and on coroutine cancellation. A delay of 0
            // closes the listener without waiting for open exchanges.
            server.stop(0)
        }
    }

    private suspend fun exchange(code: String, verifier: String, redirectUri: String): String {
        val response = httpClient.submitForm(
            url = tokenUrl,
            formParameters = parameters {
                append("grant_type", "authorization_code")
                append("code", code)
                append("code_verifier", verifier)
                append("client_id", clientId)
                clientSecret?.let { append("client_secret", it) }
                append("redirect_uri", redirectUri)
            },
        )
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw GoogleSignInFailedException("Token exchange failed: ${response.status}")
        // runCatching covers a body that is not JSON, is not an object, or has a non-primitive
        // id_token. These cases and a missing id_token all end in the same failure.
        return runCatching { Json.parseToJsonElement(body).jsonObject["id_token"]?.jsonPrimitive?.content }.getOrNull()
            ?: throw GoogleSignInFailedException("No ID token in the token response.")
    }

    // 32 random bytes in URL-safe Base64 without padding give 43 characters, the shortest verifier
    // PKCE accepts. The state uses the same form.
    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    // The S256 challenge: the verifier's ASCII bytes hashed with SHA-256, encoded as URL-safe
    // Base64 without padding.
    private fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun formEncode(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

    // Pieces without '=' are dropped, so null or empty input gives an empty map, and a repeated
    // key keeps its last value. For example, code=a%2Fb&state=x gives code a/b and state x.
    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
}
