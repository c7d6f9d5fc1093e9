package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.auth.AuthManager

/** Supplies the current ID token from [authManager]. */
internal class IdTokenProvider(
    private val authManager: AuthManager,
) : suspend () -> String? {
    /**
     * A null from [authManager] is returned unchanged, so callers must handle it.
     */
    override suspend operator fun invoke(): String? =
        authManager.currentIdToken()
}
