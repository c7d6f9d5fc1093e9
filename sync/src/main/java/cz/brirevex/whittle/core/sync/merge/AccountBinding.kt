package cz.brirevex.whittle.core.sync.merge

/**
 * Binds the local data to a sync account.
 */
interface AccountBinding {
    /**
     * Claims the local data for [uid] when that account has synced before.
     */
    suspend fun claimIfSyncedBefore(uid: String, email: String?)

    /**
     * Works out how the account [uid] can be attached; see [AttachState].
     */
    suspend fun prepare(uid: String, email: String?): AttachState

    /**
     * Applies a resolved merge [plan] for [uid].
     */
    suspend fun applyMerge(plan: MergePlan, uid: String, email: String?)

    /**
     * Replaces the local data with the account [uid].
     */
    suspend fun replaceWithAccount(uid: String, email: String?)

    /**
     * Leaves the account; [keepData] tells whether the local items are kept.
     */
    suspend fun detach(keepData: Boolean)
}
