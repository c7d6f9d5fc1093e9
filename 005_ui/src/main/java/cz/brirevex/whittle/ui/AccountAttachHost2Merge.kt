package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.merge.AccountBinding

/**
 * Applies the prepared [AttachUi.Merge] plan to the account being attached.
 *
 * @param binding the live account/sync binding ([AccountBinding]).
 * @param current the current UI state; expected to be [AttachUi.Merge].
 * @param uid the `uid` of the account we're attaching.
 * @param email the email of the account we're attaching.
 */
class AccountAttachHost2Merge(
    private val binding: AccountBinding,
    private val current: AttachUi,
    private val uid: String,
    private val email: String?,
) {
    suspend operator fun invoke() {
        // The cast is unchecked: invoking while current holds any other AttachUi state throws
        // ClassCastException before anything is merged.
        val plan = (current as AttachUi.Merge).plan
        binding.applyMerge(plan, uid, email)
    }
}
