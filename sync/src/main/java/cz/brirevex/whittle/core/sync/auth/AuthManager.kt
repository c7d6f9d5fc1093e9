/*
 * Keeps one signed-in session in memory and persists its refresh token and email through the
 * secret store so a later run can restore it. Password, sign-up and Google sign-ins pass through
 * adopt, which sets the session and saves both values. Refreshes and password changes replace the
 * session but save only the new refresh token. Calls needing a token go through currentIdToken,
 * which refreshes near expiry, and logout clears memory and both stored values.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlin.time.Clock

class AuthManager(
    private val client: FirebaseAuthClient,
    private val secretStore: SecretStore,
) {
    /**
     * Volatile so other threads see the latest assignment; the session is replaced whole, never
     * changed in place.
     */
    @Volatile private var session: FirebaseSession? = null

    val isLoggedIn: Boolean get() = session != null
    val uid: String? get() = session?.uid
    val email: String? get() = session?.email

    /**
     * Returns null when either stored value is missing or the refresh throws
     * FirebaseAuthException; other exceptions propagate, and stored values stay in place on
     * failure.
     */
    suspend fun tryRestoreSession(): FirebaseSession? {
        val refreshToken = secretStore.read("firebase-refresh-token") ?: return null
        val email = secretStore.read("firebase-email") ?: return null
        return try {
            val restored = client.refresh(refreshToken, email)
            session = restored
            secretStore.save("firebase-refresh-token", restored.refreshToken)
            restored
        } catch (e: FirebaseAuthException) {
            null
        }
    }

    suspend fun login(email: String, password: String): FirebaseSession =
        adopt(client.signInWithPassword(email, password))

    suspend fun signUp(email: String, password: String): FirebaseSession =
        adopt(client.signUp(email, password))

    suspend fun loginWithGoogle(googleIdToken: String): FirebaseSession =
        adopt(client.signInWithGoogle(googleIdToken))

    suspend fun linkGoogle(googleIdToken: String): FirebaseSession {
        val current = session ?: error("Not logged in.")
        // Sends the current id token with the Google token, and the returned session replaces the
        // current one.
        return adopt(client.signInWithGoogle(googleIdToken, current.idToken))
    }

    suspend fun sendEmailVerification(locale: String) =
        client.sendEmailVerification(currentIdToken(), locale)

    suspend fun sendEmailChange(newEmail: String, locale: String) =
        client.sendEmailChange(currentIdToken(), newEmail, locale)

    suspend fun deleteAccount() {
        // Logout runs only after the delete call returns; if it throws, the session and stored
        // values remain.
        client.deleteAccount(currentIdToken())
        logout()
    }

    suspend fun sendPasswordReset(email: String, locale: String) =
        client.sendPasswordReset(email, locale)

    suspend fun reauthenticateWithGoogle(googleIdToken: String): FirebaseSession {
        val current = session ?: error("Not logged in.")
        val fresh = client.signInWithGoogle(googleIdToken)
        // Only the same account re-proves the session; another Google account picked here is
        // refused and not adopted.
        if (fresh.uid != current.uid) throw FirebaseAuthException("USER_MISMATCH")
        return adopt(fresh)
    }

    suspend fun reauthenticate(password: String): FirebaseSession {
        // Re-proves by signing in again with the session's email, which replaces the session
        // through adopt.
        val email = session?.email ?: error("Not logged in.")
        return login(email, password)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): FirebaseSession {
        val fresh = reauthenticate(currentPassword)
        // The updated session is stored without re-saving the email.
        val updated = client.updatePassword(fresh.idToken, newPassword, fresh.email)
        session = updated
        secretStore.save("firebase-refresh-token", updated.refreshToken)
        return updated
    }

    fun logout() {
        session = null
        secretStore.delete("firebase-refresh-token")
        secretStore.delete("firebase-email")
    }

    /**
     * Parses the cached id token without refreshing it, so the claims may come from an expired
     * token.
     */
    fun claims(): TokenClaims? = session?.idToken?.let { parseTokenClaims(it) }

    /**
     * Refreshes regardless of expiry; returns null when signed out.
     */
    suspend fun refreshNow(): TokenClaims? {
        val current = session ?: return null
        val refreshed = client.refresh(current.refreshToken, current.email)
        session = refreshed
        secretStore.save("firebase-refresh-token", refreshed.refreshToken)
        return claims()
    }

    suspend fun currentIdToken(): String {
        val current = session ?: error("Not logged in.")
        // Reuse the cached token until it is within REFRESH_MARGIN of expiring.
        if (Clock.System.now() < current.expiresAt - REFRESH_MARGIN) return current.idToken
        // A failed refresh propagates to the caller and leaves the old session in place.
        val refreshed = client.refresh(current.refreshToken, current.email)
        session = refreshed
        secretStore.save("firebase-refresh-token", refreshed.refreshToken)
        return refreshed.idToken
    }

    private fun adopt(s: FirebaseSession): FirebaseSession {
        session = s
        secretStore.save("firebase-refresh-token", s.refreshToken)
        secretStore.save("firebase-email", s.email)
        return s
    }
}
