package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.merge.AccountBinding

/**
 * Replaces the local data with the account being attached.
 *
 * @param binding the live account/sync binding ([AccountBinding]).
 * @param uid the `uid` of the account we're attaching.
 * @param email the email of the account we're attaching.
 */
class AccountAttachHost3Replace(
    private val binding: AccountBinding,
    private val uid: String,
    private val email: String?,
) {
    suspend operator fun invoke() {
        // Runs in the caller's coroutine; email may be null and is handed to the binding
        // unchanged.
        binding.replaceWithAccount(uid, email)
    }
}
