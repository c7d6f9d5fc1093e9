/*
 * Tests AuthManager and AccountSession against a mock Firebase Auth server that routes each
 * request by its path suffix and body. Covered are password sign-in, token refresh near expiry,
 * session restore from the SecretStore, error code mapping and the refusal of a different Google
 * account. Each is checked through the recorded call paths and the stored refresh token.
 */
package cz.brirevex.whittle.core.sync.auth

import cz.brirevex.whittle.core.sync.MemorySecretStore
import cz.brirevex.whittle.core.sync.account.AccountClient
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.DeviceManager
import cz.brirevex.whittle.core.sync.account.GoogleAccountExistsException
import cz.brirevex.whittle.core.sync.account.WrongPasswordException
import cz.brirevex.whittle.core.sync.account.toAccountException
import cz.brirevex.whittle.core.sync.json
import cz.brirevex.whittle.core.sync.mockClient
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import java.util.Base64
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AuthManagerTest {
    /**
     * Wraps an unpadded URL-safe Base64 payload in a dummy header and signature, which is all that
     * parseTokenClaims reads.
     */
    private fun jwt(payload: String) =
        "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

    /**
     * This is what the refresh returns, so the claims can be checked after the token rotates.
     */
    private val refreshed = jwt("""{"email_verified":true,"firebase":{"sign_in_provider":"google.com"}}""")
    private val store = MemorySecretStore()
    private val calls = mutableListOf<String>()
    private val client = FirebaseAuthClient(
        mockClient { request ->
            val path = request.url.encodedPath
            calls += path
            assertEquals("k", request.url.parameters["key"])
            when {
                // A password body containing wrong gets Firebase's 400 error shape. Its message is
                // the code that FirebaseAuthException keeps.
                path.endsWith("accounts:signInWithPassword") && "wrong" in String(request.body.toByteArray()) -> json(
                    """{"error":{"code":400,"message":"INVALID_LOGIN_CREDENTIALS","errors":[{"reason":"invalid"}]}}""",
                    HttpStatusCode.BadRequest,
                )
                path.endsWith("accounts:signInWithPassword") -> json(
                    """{"kind":"x","localId":"u1","email":"a@b.c","idToken":"id-1","refreshToken":"r1","expiresIn":"60"}""",
                )
                // An IdP body carrying pending-google asks for confirmation instead of signing in.
                path.endsWith("accounts:signInWithIdp") && "pending-google" in String(request.body.toByteArray()) ->
                    json("""{"needConfirmation":true,"email":"o@b.c"}""")
                path.endsWith("accounts:signInWithIdp") -> json(
                    """{"localId":"u2","email":"o@b.c","idToken":"id-g","refreshToken":"rg","expiresIn":"3600"}""",
                )
                else -> {
                    // The refresh must send the refresh token currently in the store, so a stale
                    // copy fails here. Extra keys such as token_type are ignored.
                    assertTrue("refresh_token=${store.read("firebase-refresh-token")}" in String(request.body.toByteArray()))
                    json("""{"user_id":"u1","id_token":"$refreshed","refresh_token":"r2","expires_in":"3600","token_type":"Bearer"}""")
                }
            }
        },
        apiKey = "k",
        baseUrl = "http://signin.test/v1",
        secureTokenUrl = "http://signin.test/st",
    )

    @Test
    fun signInRefreshesNearExpiryAndRestores() = runTest {
        val auth = AuthManager(client, store)
        auth.login("a@b.c", "pw")
        // The token expires within the refresh margin, so the first use refreshes it once.
        assertEquals(refreshed, auth.currentIdToken())
        // The second call reuses the refreshed token, because its 3600 s lifetime is far outside
        // the 5-minute margin. Only two calls are made in all.
        assertEquals(refreshed, auth.currentIdToken())
        assertEquals(listOf("/v1/accounts:signInWithPassword", "/st/token"), calls)
        assertEquals(TokenClaims("google.com", emailVerified = true), auth.claims())
        // The rotated refresh token has replaced r1 in the store.
        assertEquals("r2", store.read("firebase-refresh-token"))

        // A new manager on the same store rebuilds the session from what the first one saved.
        val restored = AuthManager(client, store).tryRestoreSession()
        assertEquals("u1" to "a@b.c", restored?.uid to restored?.email)
    }

    @Test
    fun failuresKeepTheirCodeAndAnotherGoogleAccountIsRefused() = runTest {
        val auth = AuthManager(client, store)
        val error = assertFailsWith<FirebaseAuthException> { auth.login("a@b.c", "wrong") }
        assertEquals("INVALID_LOGIN_CREDENTIALS", error.message)
        // The kept code lets toAccountException map the failure to a wrong-password error.
        assertIs<WrongPasswordException>(error.toAccountException())

        auth.login("a@b.c", "pw")
        // The IdP answer is for uid u2, not the signed-in u1. Reauthentication therefore fails and
        // leaves the session and the stored token untouched.
        assertFailsWith<FirebaseAuthException> { auth.reauthenticateWithGoogle("google-token") }
        assertEquals("u1", auth.uid)
        assertEquals("r1", store.read("firebase-refresh-token"))
    }

    @Test
    fun aDeferredGoogleSignInIsNotLinkedToAnotherAddress() = runTest {
        // The account client answers 404 to every call; only the Firebase calls matter here.
        val account = AccountSession(
            AuthManager(client, store), DeviceManager(store, { "install-1" }, { "" }, "desktop"),
            AccountClient(mockClient { json("{}", HttpStatusCode.NotFound) }, "http://account.test", { "id-1" }, { null }), store,
        )
        account.googleIdTokenProvider = { "pending-google" }
        assertFailsWith<GoogleAccountExistsException> { account.loginWithGoogle() }
        // Another user (a@b.c) signs in with a password on this device: o@b.c's Google identity stays unlinked.
        account.login("a@b.c", "pw")
        // There is exactly one IdP call: the deferred Google credential is not replayed when the
        // password sign-in completes.
        assertEquals(1, calls.count { it.endsWith("accounts:signInWithIdp") })
    }
}
