/*
 * Drives GoogleDesktopSignIn through a full loopback flow without a real browser. The openBrowser
 * hook parses the consent URL and calls the redirect_uri listener the way a browser would after
 * consent. A MockEngine plays the token endpoint. The first case checks that the PKCE verifier
 * hashes to the challenge that was sent, and that a request carrying a foreign state is ignored.
 * The second turns an access_denied answer into a cancellation. The third shows that a browser
 * which cannot open fails at once.
 */
package cz.brirevex.whittle.desktop.auth

import cz.brirevex.whittle.core.sync.account.GoogleSignInCancelledException
import cz.brirevex.whittle.core.sync.account.GoogleSignInFailedException
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GoogleDesktopSignInTest {

    /**
     * Splits a URL's raw query into a map and decodes only the values; a parameter without '='
     * yields one part, and the destructuring then throws.
     */
    private fun query(url: String) = URI(url).rawQuery.split('&').associate {
        val (k, v) = it.split('=', limit = 2)
        k to URLDecoder.decode(v, Charsets.UTF_8)
    }

    /** Plays the browser: follows the consent page's redirect back to the loopback listener. */
    private fun browser(answer: (Map<String, String>) -> String): (String) -> Unit = { url ->
        val q = query(url)
        thread {
            // Running on a separate thread lets openBrowser return at once, as a real browser
            // launch would, while this request reaches the listener.
            val back = URI(q.getValue("redirect_uri") + "/?" + answer(q))
            java.net.http.HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(back).build(), HttpResponse.BodyHandlers.discarding())
        }
    }

    @Test
    fun `exchanges the loopback code for the ID token, a refusal cancels and no browser fails`() = runBlocking {
        // The browser stub fills this in before the token exchange runs, so the mock engine can
        // compare it with the hashed verifier.
        var challenge = ""
        val engine = MockEngine { request ->
            val form = (request.body as FormDataContent).formData
            assertEquals("https://token.test/token", request.url.toString())
            assertEquals("code-1", form["code"])
            val verifier = form["code_verifier"]!!
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            // PKCE S256: the challenge must equal the unpadded base64url SHA-256 of the verifier
            // sent in the exchange.
            assertEquals(challenge, Base64.getUrlEncoder().withoutPadding().encodeToString(digest))
            assertTrue(form["redirect_uri"]!!.startsWith("http://127.0.0.1:"))
            respond("""{"id_token":"google-id-token"}""", headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }
        val signIn = GoogleDesktopSignIn(
            HttpClient(engine), "client-1", authorizeUrl = "https://auth.test/authorize", tokenUrl = "https://token.test/token",
            openBrowser = browser { q ->
                challenge = q.getValue("code_challenge")
                // A request without our state (another tab, a favicon) is not the answer.
                java.net.http.HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI(q.getValue("redirect_uri") + "/?code=forged&state=other")).build(),
                    HttpResponse.BodyHandlers.discarding(),
                )
                "code=code-1&state=" + q.getValue("state")
            },
        )
        assertEquals("google-id-token", signIn.idToken())

        val refused = GoogleDesktopSignIn(
            HttpClient(MockEngine { error("no exchange after a refusal") }), "client-1",
            openBrowser = browser { q -> "error=access_denied&state=" + q.getValue("state") },
        )
        // The refusal echoes the correct state, so it is taken as the answer and ends as a
        // cancellation without any token request.
        assertFailsWith<GoogleSignInCancelledException> { refused.idToken() }

        // No browser (a headless machine): a failure at once, not a wait for the timeout.
        val noBrowser = GoogleDesktopSignIn(
            HttpClient(MockEngine { error("no exchange without a browser") }), "client-1",
            openBrowser = { throw UnsupportedOperationException("BROWSE") },
        )
        assertFailsWith<GoogleSignInFailedException> { noBrowser.idToken() }
        // The test's result is runBlocking's value, and assertFailsWith returns the exception, so
        // the block must end with Unit.
        Unit
    }
}
