package cz.brirevex.whittle.core.sync.account

/**
 * Account *security & management*: list / revoke devices and connected MCP apps and, when
 * [usesPassword] is true, change the password.
 */
interface AccountSecurity {
    /**
     * Abstract, unlike most members here, so each backend must implement it. Its entries are the
     * values [revokeDevice] takes.
     */
    suspend fun devices(): List<DeviceInfo>
    /**
     * Also abstract. Each entry can be passed to [revokeConnection]. Members with default bodies
     * instead throw UnsupportedOperationException, return null or defaults, or do nothing until
     * overridden.
     */
    suspend fun connections(): List<ConnectedApp>

    /** Revokes [device], re-confirming the [password]. */
    suspend fun revokeDevice(device: DeviceInfo, password: String)

    /** Logs out every *other* device; returns how many were revoked. */
    suspend fun revokeOtherDevices(password: String): Int

    /** Disconnects [app] (one connected MCP client). */
    suspend fun revokeConnection(app: ConnectedApp)

    /** Creates an MCP access token and returns it. Unsupported by default. */
    suspend fun createAccessToken(label: String?): String = throw UnsupportedOperationException()

    /** The MCP endpoint to show next to the access token, or null when the backend doesn't expose MCP. */
    suspend fun mcpUrl(): String? = null

    /**
     * No default body, so every implementation must supply it. [usesPassword] defaults to true, so
     * a backend without password sign-in has to override that to false, or [usesPassword] will
     * still report that this works.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String)

    /** Whether this account signs in with a password — i.e. whether [changePassword] works. */
    val usesPassword: Boolean get() = true

    /** The account's sign-in email, else null. */
    val accountEmail: String? get() = null

    /** Whether the account's sign-in email is verified. Defaults to true. */
    suspend fun isEmailVerified(): Boolean = true

    /** Re-sends the verification mail. No-op by default. */
    suspend fun resendVerification() {}

    /** Changes the sign-in email to [newEmail], re-confirming the [password]. No-op by default. */
    suspend fun changeEmail(newEmail: String, password: String) {}

    /** The account's current plan, when the backend knows. Null when it doesn't. */
    suspend fun currentPlan(): AccountPlan? = null

    /** Current translator-beta status. Null when it is unavailable for this account/backend. */
    suspend fun betaStatus(): BetaStatus? = null

    /** Request translator-beta access. */
    suspend fun requestBeta(note: String?, platform: String): BetaStatus =
        throw UnsupportedOperationException()

    /** Payment-method status. Null when unavailable. */
    suspend fun billing(): BillingInfo? = null

    /** Creates a Paddle Checkout URL for [tier]; [yearly] chooses the annual setup. */
    suspend fun paddleCheckoutUrl(tier: PlanTier, yearly: Boolean): String =
        throw UnsupportedOperationException()

    /** Previews a Paddle plan change to [tier]. */
    suspend fun previewPaddleChange(tier: PlanTier, yearly: Boolean): PlanChangePreview =
        throw UnsupportedOperationException()

    /** Changes the Paddle plan to [tier] and returns the resulting plan. */
    suspend fun changePaddlePlan(tier: PlanTier, yearly: Boolean): AccountPlan =
        throw UnsupportedOperationException()

    /** Paddle's billing-management URL. */
    suspend fun billingPortalUrl(): String = throw UnsupportedOperationException()

    /** Sends a Google Play purchase token to the server and returns the effective plan. */
    suspend fun verifyPlayPurchase(purchaseToken: String): AccountPlan =
        throw UnsupportedOperationException()

    /** Re-confirms with [password] and deletes the signed-in account. No-op by default. */
    suspend fun deleteAccount(password: String) {}
}
