package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

internal class GoogleTasksIdTokenProvider(
    private val accountSession: AccountSession,
) : suspend () -> String {
    /**
     * Reads from [accountSession] on every call; throws when signed out.
     */
    override suspend operator fun invoke(): String = accountSession.idToken()
}
