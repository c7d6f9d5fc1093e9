/*
 * Adapts AccountSession.sendPasswordReset to a suspend (String) -> Unit, passing the email through
 * without checking it.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

internal class PasswordResetSender(
    private val accountSession: AccountSession,
) : suspend (String) -> Unit {
    override suspend operator fun invoke(email: String) {
        accountSession.sendPasswordReset(email)
    }
}
