package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.account.AccountSession

/** The device token, as supplied by the account session. Not [vaultIdToken]'s account token. */
suspend fun vaultDeviceToken(accountSession: AccountSession): String? = accountSession.deviceToken()
