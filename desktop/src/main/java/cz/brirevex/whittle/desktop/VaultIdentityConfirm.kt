package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

/** Confirms the identity of the signed-in account with [password]. */
suspend fun confirmVaultIdentity(accountSession: AccountSession, password: String) {
    // Any exception from confirmIdentity is not caught here and reaches the caller.
    accountSession.confirmIdentity(password)
}
