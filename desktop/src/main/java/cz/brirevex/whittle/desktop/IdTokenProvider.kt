package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.auth.AuthManager

/** Supplies the current ID token from [authManager]. */
internal class IdTokenProvider(
    private val authManager: AuthManager,
) : suspend () -> String {
    /**
     * Throws when no account is signed in, as [authManager] does.
     */
    override suspend operator fun invoke(): String =
        authManager.currentIdToken()
}
