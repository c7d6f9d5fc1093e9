package cz.brirevex.whittle.core.sync.account

import cz.brirevex.whittle.core.sync.auth.FirebaseAuthException
import kotlin.time.Duration.Companion.minutes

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
