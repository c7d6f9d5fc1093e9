package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.DataOwnerRepository
import cz.brirevex.whittle.core.sync.account.AccountSession

/**
 * Whether the current signed-in account is the owner recorded in [DataOwnerRepository].
 * False when no account is signed in.
 */
suspend fun isSyncOwner(
    accountSession: AccountSession,
    dataOwnerRepository: DataOwnerRepository,
): Boolean {
    val uid = accountSession.uid ?: return false
    // With no recorded owner the left side is null, which never equals the non-null uid, giving
    // false.
    return dataOwnerRepository.owner()?.uid == uid
}
