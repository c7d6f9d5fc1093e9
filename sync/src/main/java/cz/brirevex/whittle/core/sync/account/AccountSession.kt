package cz.brirevex.whittle.core.sync.account

import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.auth.AuthManager
import cz.brirevex.whittle.core.sync.auth.FirebaseAuthException
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.auth.SecretStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * The signed-in account as a live session: the Firebase identity via [auth], this device's
 * backend registration via [devices], and the backend account surface (devices, plan, billing,
 * beta) via [accountClient].
 */
class AccountSession(
    val auth: AuthManager,
    val devices: DeviceManager,
    val accountClient: AccountClient,
    private val localStore: SecretStore,
    /**
     * True when [auth] is the same signed-in identity the host app already has. Deleting the
     * account then leaves that Firebase identity alone. Defaults to false (Whittle owns the
     * Firebase identity).
     */
    private val sharedSignIn: Boolean = false,
) : AccountSecurity {

    /**
     * Keyed by uid, so each account has its own consent entry; null when signed out, so nothing is
     * read or written.
     */
    private fun consentKey(): String? = auth.uid?.let { "whittle-terms-accepted-$it" }

    /**
     * Returns true if the user has already consented to the current terms version for this
     * account. Checks the local cache first; if absent, asks the backend.
     */
    suspend fun hasAcceptedCurrentTerms(): Boolean {
        val key = consentKey() ?: return false
        // Only a positive answer is ever cached, so an account that hasn't consented asks the
        // backend on every call.
        if (localStore.read(key) == "1.0") return true
        val accepted = try {
            accountClient.consent().termsVersion == "1.0"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A backend failure counts as not accepted and isn't cached, so the next call retries.
            false
        }
        if (accepted) localStore.save(key, "1.0")
        return accepted
    }

    /**
     * Records the current terms-version acceptance for this account on the backend and in the
     * local cache.
     */
    suspend fun acceptCurrentTerms() {
        // Backend first: if it throws, the local cache isn't written. When signed out, only the
        // backend records the acceptance.
        accountClient.acceptConsent("1.0")
        consentKey()?.let { localStore.save(it, "1.0") }
    }

    /** Current Firebase ID token. A session-gone error asks the device to sign in again. */
    suspend fun idToken(): String = try {
        auth.currentIdToken()
    } catch (error: FirebaseAuthException) {
        // Matched by message prefix. The error still propagates after the re-login request.
        if (SESSION_GONE_ERRORS.any(error.message.orEmpty()::startsWith)) devices.requireLogin()
        throw error
    }

    val uid: String? get() = auth.uid

    /** Supplies a Google ID token from the device surface; set by the host. */
    var googleIdTokenProvider: (suspend () -> String)? = null

    /** Google ID token whose link waits for the password login of the same address. */
    private var pendingGoogleToken: String? = null

    /** The address [pendingGoogleToken] belongs to. */
    private var pendingGoogleEmail: String? = null

    /**
     * Written by plan(), planChanged() and forceLogout(), possibly from different threads;
     * volatile makes each write visible, but a read-then-write in plan() isn't atomic.
     */
    @Volatile
    private var cachedPlan: CachedPlan? = null

    /**
     * True when "Sign in with Google" is wired for this host (i.e. a [googleIdTokenProvider] is
     * set), so callers should gate the button on this.
     */
    val googleSignInAvailable: Boolean get() = googleIdTokenProvider != null

    /** ISO 639-1 locale code for outbound emails (verification, reset, email-change). */
    private val emailLocale: String get() = if (Locale.getDefault().language == "cs") "cs" else "en"

    /** Sign in with email + password and re-register this device. */
    suspend fun login(email: String, password: String): FirebaseSession {
        val session = try {
            auth.login(email, password)
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
        // Link the Google account whose sign-in was deferred by a GoogleAccountExistsException,
        // only when this login is for that same address. A failed link doesn't fail the password
        // login.
        pendingGoogleToken?.let { token ->
            pendingGoogleToken = null
            // Cleared before linking so a token is tried at most once; a failed link is swallowed.
            if (pendingGoogleEmail.equals(session.email, ignoreCase = true)) runCatching { auth.linkGoogle(token) }
        }
        afterLogin()
        return session
    }

    /**
     * Capture a Google ID token from the device surface and finish the sign-in with it.
     * Requires [googleIdTokenProvider] to be set by the host.
     *
     * If the address already belongs to an email/password account, [loginWithGoogle] throws
     * [GoogleAccountExistsException] and keeps the captured token; the UI should ask for the
     * password and call [login], which then links the Google account.
     *
     * @throws IllegalStateException if [googleIdTokenProvider] is not set.
     * @throws GoogleSignInCancelledException if the user dismissed the picker.
     * @throws GoogleSignInFailedException for Google/Firebase credential failures.
     */
    suspend fun loginWithGoogle(): FirebaseSession {
        // Throws IllegalStateException when the host hasn't set a provider.
        val provider = googleIdTokenProvider
            ?: error("Google sign-in isn't available.")
        val token = try {
            provider()
        } catch (e: CancellationException) {
            throw e
        } catch (e: GoogleSignInCancelledException) {
            // Passed through unwrapped so the UI can tell a dismissal from a failure.
            throw e
        } catch (e: Exception) {
            System.err.println("Google sign-in failed: $e")
            throw GoogleSignInFailedException(e.message ?: e.toString())
        }
        val session = try {
            auth.loginWithGoogle(token)
        } catch (e: GoogleAccountExistsException) {
            // Defer the Firebase link until the password login is verified — see login().
            pendingGoogleToken = token
            pendingGoogleEmail = e.email
            // The token stays pending until the next successful password login consumes it, or
            // until logout drops it.
            throw e
        } catch (e: FirebaseAuthException) {
            System.err.println("Firebase Google sign-in failed: ${e.message}")
            throw GoogleSignInFailedException(e.message ?: "FIREBASE_ERROR")
        }
        afterLogin()
        return session
    }

    /** Create a Firebase account, re-register this device, and send a verification email. */
    suspend fun signUp(email: String, password: String): FirebaseSession {
        val session = try {
            auth.signUp(email, password)
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
        afterLogin()
        // Best-effort: the account exists either way — a verification-email failure shouldn't
        // fail registration.
        runCatching { auth.sendEmailVerification(emailLocale) }
        return session
    }

    /** Request a password-reset email for [email]. */
    suspend fun sendPasswordReset(email: String) {
        try {
            auth.sendPasswordReset(email, emailLocale)
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
    }

    /** Drop any prior registration and register this device (best-effort). */
    private suspend fun afterLogin() {
        // Cleared first so a previous account's registration never carries over to this one.
        devices.clear()
        // Any registration failure is swallowed and the login still succeeds; restore() and
        // deviceToken() register again through tokenOrRegister.
        try {
            devices.register(accountClient)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /**
     * On launch: restore the previous sign-in, then obtain this device's bearer. Returns the
     * session, or null if not signed in. A device the backend rejects logs the session out.
     */
    suspend fun restore(): FirebaseSession? {
        // No saved sign-in means the device registration is left as it is.
        val session = auth.tryRestoreSession() ?: return null
        try {
            devices.tokenOrRegister(accountClient)
        } catch (e: DeviceRejectedException) {
            // Only a rejected device logs out; other failures propagate and keep the session.
            forceLogout()
            return null
        }
        return session
    }

    /** The per-device backend bearer, or null when it was rejected. */
    suspend fun deviceToken(): String? {
        // Signed out: returns whatever bearer is stored, without registering.
        if (!auth.isLoggedIn) return devices.token()
        return try {
            devices.tokenOrRegister(accountClient)
        } catch (e: DeviceRejectedException) {
            // Unlike restore(), a rejection here is handed to the device manager rather than
            // logging the session out.
            devices.onRejected(e)
            null
        }
    }

    /**
     * Sign out: revoke this device server-side (while we still hold its bearer), then drop the
     * Firebase session and the local registration. The revoke is best-effort, so a network
     * failure never blocks the user from logging out locally.
     */
    suspend fun logout() {
        // The revoke needs both the bearer and the session, so it must run before forceLogout()
        // clears them.
        if (devices.token() != null && auth.isLoggedIn) {
            try {
                accountClient.logoutDevice()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        forceLogout()
    }

    // region AccountSecurity

    override suspend fun devices(): List<DeviceInfo> = accountClient.devices()
    override suspend fun connections(): List<ConnectedApp> = accountClient.connections()

    override suspend fun revokeDevice(device: DeviceInfo, password: String) {
        // A failed re-authentication throws before anything is revoked.
        reauthenticate(password)
        accountClient.revokeDevice(device.id)
    }

    override suspend fun revokeOtherDevices(password: String): Int {
        reauthenticate(password)
        return accountClient.revokeOtherDevices()
    }

    override suspend fun revokeConnection(app: ConnectedApp) = accountClient.revokeConnection(app)

    override suspend fun createAccessToken(label: String?): String =
        accountClient.createToken(label?.trim()?.ifEmpty { null })

    override suspend fun mcpUrl(): String? = try {
        accountClient.mcpUrl()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure is reported as no URL.
        null
    }

    override suspend fun changePassword(currentPassword: String, newPassword: String) {
        try {
            auth.changePassword(currentPassword, newPassword)
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
    }

    /**
     * Re-prove this account's identity to gate destructive actions. Accounts that use a password
     * re-authenticate with [password]; Google-only accounts with a fresh token from
     * [googleIdTokenProvider].
     *
     * @throws IllegalStateException if a Google-only account has no [googleIdTokenProvider].
     */
    suspend fun confirmIdentity(password: String) {
        reauthenticate(password)
    }

    private suspend fun reauthenticate(password: String) {
        try {
            // Claims that can't be read count as a password account, so the password path is
            // taken.
            if (usesPassword) auth.reauthenticate(password)
            else auth.reauthenticateWithGoogle(
                (googleIdTokenProvider ?: error("Google sign-in isn't available."))()
            )
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
    }

    override val usesPassword: Boolean
        get() = auth.claims()?.usesPassword ?: true

    override val accountEmail: String?
        get() = auth.email

    override suspend fun isEmailVerified(): Boolean {
        // Fast path from the current claims; otherwise the refreshed token decides, and a refresh
        // failure counts as unverified.
        if (auth.claims()?.emailVerified == true) return true
        // Claim not set — refresh the token and check again.
        return runCatching { auth.refreshNow()?.emailVerified == true }.getOrDefault(false)
    }

    override suspend fun resendVerification() = auth.sendEmailVerification(emailLocale)

    override suspend fun changeEmail(newEmail: String, password: String) {
        reauthenticate(password)
        try {
            auth.sendEmailChange(newEmail.trim(), emailLocale)
        } catch (e: FirebaseAuthException) {
            throw e.toAccountException()
        }
    }

    override suspend fun deleteAccount(password: String) {
        reauthenticate(password)
        // Backend first, then the Firebase identity.
        accountClient.deleteAccount()
        // A shared identity belongs to the host app, so only the backend data is deleted.
        if (!sharedSignIn) {
            try {
                auth.deleteAccount()
            } catch (e: FirebaseAuthException) {
                throw e.toAccountException()
            }
        }
        devices.clear()
    }

    // endregion

    // region Plan & billing

    /** A fetched plan stamped with the account and time it landed, so it can go stale. */
    private class CachedPlan(val uid: String, val plan: AccountPlan, val fetchedAt: TimeMark)

    /**
     * Fetch (or return the cached) plan for the signed-in account. [refresh] forces a network
     * check. A fetch failure keeps the last plan we had.
     */
    suspend fun plan(refresh: Boolean = false): AccountPlan? {
        val uid = auth.uid ?: return null
        /**
         * A plan cached for another uid is ignored, both as a hit and as a fallback on failure.
         */
        val cached = cachedPlan?.takeIf { it.uid == uid }
        /**
         * Within PLAN_REFRESH of the fetch, the cached plan is returned without a network call
         * unless [refresh] is set.
         */
        if (!refresh && cached != null && cached.fetchedAt.elapsedNow() < PLAN_REFRESH)
            return cached.plan
        val fresh = try {
            accountClient.plan()
        } catch (e: CancellationException) {
            throw e
        } catch (e: DeviceRejectedException) {
            // As in deviceToken(): a revoked device is told so even when nothing syncs (free plan).
            devices.onRejected(e)
            return cached?.plan
        } catch (e: Exception) {
            // Falls back to the last plan for this uid, or null if there is none; the stale entry
            // isn't refreshed, so the next call tries again.
            return cached?.plan
        }
        /**
         * A monotonic mark, so wall-clock changes don't make the cache look fresh or stale.
         */
        cachedPlan = CachedPlan(uid, fresh, TimeSource.Monotonic.markNow())
        return fresh
    }

    /**
     * The sync domains the current plan allows. When no plan can be resolved, every domain is
     * returned, so an undetermined tier never strands data on the device.
     */
    suspend fun syncDomains(): Set<SyncDomain> =
        plan()?.syncDomains?.toSet() ?: SyncDomain.entries.toSet()

    /** A subscription just changed, so the cached plan must not linger. */
    fun planChanged() {
        cachedPlan = null
    }

    /** Force a fresh read from the backend. */
    override suspend fun currentPlan(): AccountPlan? = plan(refresh = true)

    /** The account's billing details, or null when they can't be read. Not cached. */
    override suspend fun billing(): BillingInfo? =
        runCatching { accountClient.billing() }.getOrNull()

    // endregion

    // region Beta program

    /** The account's beta enrollment, or null when signed out or unavailable. */
    override suspend fun betaStatus(): BetaStatus? {
        // Signed out: no backend call.
        if (auth.uid == null) return null
        return try {
            accountClient.beta()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Submit a beta application. */
    override suspend fun requestBeta(note: String?, platform: String): BetaStatus =
        accountClient.requestBeta(BetaJoinRequest(note, platform))

    override suspend fun paddleCheckoutUrl(tier: PlanTier, yearly: Boolean): String {
        return accountClient.paddleCheckout(tier, yearly).url
    }

    override suspend fun billingPortalUrl(): String = accountClient.billingPortal().url

    override suspend fun previewPaddleChange(tier: PlanTier, yearly: Boolean): PlanChangePreview {
        return accountClient.previewPaddleChange(tier, yearly)
    }

    override suspend fun changePaddlePlan(tier: PlanTier, yearly: Boolean): AccountPlan {
        val plan = accountClient.changePaddlePlan(tier, yearly)
        // Dropped so the next plan() fetches again instead of serving the pre-change plan within
        // the refresh window.
        planChanged()
        return plan
    }

    /** Verifies a Google Play Billing purchaseToken with the backend and drops the cached plan. */
    override suspend fun verifyPlayPurchase(purchaseToken: String): AccountPlan {
        val plan = accountClient.verifyPlayPurchase(purchaseToken)
        // Same reason as after a Paddle change: the next plan() must refetch.
        planChanged()
        return plan
    }

    // endregion

    /**
     * Drop everything local — the cached plan, a pending Google link, the device registration and
     * the Firebase session.
     */
    fun forceLogout() {
        // Local state only: no server revoke happens here, and the plan cache is cleared before
        // the session so it isn't served afterwards.
        cachedPlan = null
        pendingGoogleToken = null
        devices.clear()
        auth.logout()
    }
}

/**
 * Server error codes (message prefixes) that mean the stored session is gone.
 */
private val SESSION_GONE_ERRORS = listOf(
    "TOKEN_EXPIRED",
    "INVALID_REFRESH_TOKEN",
    "USER_DISABLED",
    "USER_NOT_FOUND",
)

/** How often the plan is re-fetched. */
private val PLAN_REFRESH = 10.minutes

/**
 * Error codes that mean the given password or credentials were wrong.
 */
private val WRONG_PASSWORD_ERRORS = listOf(
    "INVALID_PASSWORD",
    "INVALID_LOGIN_CREDENTIALS",
    "INVALID_CREDENTIAL",
)

/**
 * Map the [FirebaseAuthException] into one of the domain-level account exceptions.
 * The error code is matched as a prefix of the exception `message`. Anything
 * unrecognised passes through unchanged.
 */
internal fun FirebaseAuthException.toAccountException(): Exception {
    // A null message matches none of the codes below, so the exception is returned unchanged.
    val code = message ?: ""
    return when {
        WRONG_PASSWORD_ERRORS.any { code.startsWith(it) } -> WrongPasswordException()
        // Matching by prefix means a code followed by extra detail text in the message still maps
        // to the domain exception.
        code.startsWith("WEAK_PASSWORD") -> WeakPasswordException()
        code.startsWith("EMAIL_EXISTS") -> EmailInUseException()
        // A missing email and a malformed one are reported as the same exception.
        code.startsWith("INVALID_EMAIL") || code.startsWith("MISSING_EMAIL") ->
            InvalidEmailException()
        else -> this
    }
}
