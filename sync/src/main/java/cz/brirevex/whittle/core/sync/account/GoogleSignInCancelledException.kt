package cz.brirevex.whittle.core.sync.account

/**
 * The Google sign-in was cancelled without an account being picked.
 */
class GoogleSignInCancelledException : Exception("Google sign-in cancelled.")
