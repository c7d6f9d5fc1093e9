package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.account.AccountSession

/** The sync domains reported by the account session. */
@Suppress("unused")
suspend fun syncDomains(accountSession: AccountSession): Set<SyncDomain> =
    accountSession.syncDomains()
