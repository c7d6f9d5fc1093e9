package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.merge.AccountBinding

/**
 * Calls [AccountBinding.replaceWithAccount] for the account being attached.
 *
 * @param binding the live account/sync binding ([AccountBinding]).
 * @param uid the `uid` of the account we're attaching.
 * @param email the email of the account we're attaching.
 */
class AccountAttachHost5Replace(
    private val binding: AccountBinding,
    private val uid: String,
    private val email: String?,
) {
    suspend operator fun invoke() {
        // Same call as AccountAttachHost3Replace; uid and email reach the binding exactly as
        // given.
        binding.replaceWithAccount(uid, email)
    }
}
