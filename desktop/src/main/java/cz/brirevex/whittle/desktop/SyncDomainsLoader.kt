/*
 * Exposes AccountSession.syncDomains() as a suspending supplier, so callers depend on a function
 * type; each call asks the session again.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.account.AccountSession

/** Loads the account's sync domains from [accountSession]. */
internal class SyncDomainsLoader(
    private val accountSession: AccountSession,
) : suspend () -> Set<SyncDomain> {
    override suspend operator fun invoke(): Set<SyncDomain> =
        accountSession.syncDomains()
}
