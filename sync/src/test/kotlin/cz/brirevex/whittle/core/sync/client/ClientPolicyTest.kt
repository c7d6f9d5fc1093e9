/*
 * Tests ClientPolicy verdicts for each client channel. Also tests the HttpClient plugin, which
 * sends the client header only to the configured server and latches a 426 reply as an unsupported
 * verdict.
 */
package cz.brirevex.whittle.core.sync.client

import cz.brirevex.whittle.core.sync.json
import cz.brirevex.whittle.core.sync.mockClient
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ClientPolicyTest {
    /**
     * The extra and other keys check that parsing ignores fields it does not know.
     */
    private val policy = ClientPolicy.parse(
        """{"clients":{"desktop":{
            "stable":{"latest":"1.4.10","min":"1.2","url":"https://dl.test/app","extra":1},
            "beta":{"min":"9.0","ended":true,"windows":"https://dl.test/app.exe"}}},"other":true}""",
    )!!

    @Test
    fun verdictsFollowTheChannelPolicy() {
        fun verdict(version: String, channel: String = "stable", isWindows: Boolean = false) =
            policy.evaluate(ClientInfo("desktop", version, channel), isWindows)

        // Versions compare by number: 1.4.9 is below 1.4.10, although it sorts after it as text.
        assertEquals(ClientVerdict.UpdateAvailable("1.4.10", "https://dl.test/app"), verdict("1.4.9"))
        assertEquals(ClientVerdict.Supported, verdict("1.4.10"))
        assertEquals(ClientVerdict.Unsupported("1.2", "https://dl.test/app", false), verdict("1.1.9"))
        // An ended channel is unsupported whatever the version. The verdict has no minimum, true
        // as its last field, and the Windows URL on Windows.
        assertEquals(ClientVerdict.Unsupported(null, "https://dl.test/app.exe", true), verdict("1.0", "beta", isWindows = true))
        // A channel the policy lacks is supported.
        assertEquals(ClientVerdict.Supported, verdict("0.1", "nightly"))
        assertNull(ClientPolicy.parse("not json"))
    }

    @Test
    fun headerAnd426ReachOnlyTheServer() = runTest {
        val sent = mutableMapOf<String, String?>()
        val identity = ClientIdentity(ClientInfo("desktop", "1.1", "stable"), "http://srv.test/", ClientUpdateState())
        val http = mockClient { request ->
            sent[request.url.host] = request.headers[CLIENT_HEADER]
            when (request.url.encodedPath) {
                "/client/policy.json" -> json("""{"clients":{"desktop":{"stable":{"min":"1.2"}}}}""")
                else -> respond(
                    "", HttpStatusCode.UpgradeRequired,
                    headersOf(MIN_VERSION_HEADER to listOf("1.3"), UPDATE_URL_HEADER to listOf("https://dl.test")),
                )
            }
        }.installClientIdentity(identity)

        // Another host gets no header, and its 426 is ignored.
        http.get("http://elsewhere.test/x")
        assertNull(identity.updateState.unsupported.value)
        http.get("http://srv.test/account")
        assertEquals(ClientVerdict.Unsupported("1.3", "https://dl.test", false), identity.updateState.unsupported.value)
        // checkClientPolicy reads the policy: 1.1 is under its min of 1.2, and the policy names no
        // URL.
        assertEquals(ClientVerdict.Unsupported("1.2", null, false), http.checkClientPolicy(identity))
        assertEquals(mapOf("elsewhere.test" to null, "srv.test" to "desktop/1.1/stable"), sent)
        // A later floor does not replace the latched one; an ended channel would.
        assertEquals("1.3", identity.updateState.unsupported.value?.min)
    }
}
