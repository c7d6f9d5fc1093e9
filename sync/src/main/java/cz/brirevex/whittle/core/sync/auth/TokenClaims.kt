package cz.brirevex.whittle.core.sync.auth

/** The id token claims this module cares about. */
data class TokenClaims(
  /** The sign-in provider, or null if absent — see [usesPassword]. */
  val signInProvider: String?,
  /** Whether the account's email is verified. */
  val emailVerified: Boolean,
) {
  /** True when the token names the "password" provider or no provider at all. */
  val usesPassword: Boolean
    get() = signInProvider == null || signInProvider == "password"
}
