package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

/** ID token delegated to [accountSession]. */
internal class SyncEngineIdTokenProvider(
    private val accountSession: AccountSession,
) : suspend () -> String {
    /**
     * Fetched on each call and never cached here. Throws when signed out.
     */
    override suspend operator fun invoke(): String = accountSession.idToken()
}
