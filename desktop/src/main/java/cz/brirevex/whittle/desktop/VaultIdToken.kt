package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

/** The ID token of the signed-in account, as supplied by the account session. */
suspend fun vaultIdToken(accountSession: AccountSession): String = accountSession.idToken()
