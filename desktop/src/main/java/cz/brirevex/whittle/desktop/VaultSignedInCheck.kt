package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.DataOwnerRepository
import cz.brirevex.whittle.core.sync.account.AccountSession

/**
 * Whether the current signed-in uid is the vault's recorded owner.
 * False when no account is signed in.
 */
suspend fun isVaultSignedIn(
    accountSession: AccountSession,
    dataOwnerRepository: DataOwnerRepository,
): Boolean {
    val uid = accountSession.uid ?: return false
    // As in isSyncOwner, a missing owner yields null, which never equals the non-null uid.
    return dataOwnerRepository.owner()?.uid == uid
}
