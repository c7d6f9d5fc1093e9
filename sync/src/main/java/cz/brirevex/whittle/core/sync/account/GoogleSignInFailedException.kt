package cz.brirevex.whittle.core.sync.account

/**
 * Any other Google sign-in failure, described by [message].
 */
class GoogleSignInFailedException(message: String) : Exception(message)
