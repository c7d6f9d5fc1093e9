package cz.brirevex.whittle.core.sync.merge

/** What `prepare` determined could happen without more input. */
sealed interface AttachState {
    /** The account is attached; nothing to merge. */
    data object Attached : AttachState

    /** Both sides carry data — the caller must pick a choice,
     *  then `applyMerge` with a plan built from it. */
    class NeedsMerge(
        val plan: MergePlan,
    ) : AttachState

    /**
     * The data belongs to a different account.
     */
    data class OtherAccount(
        val ownerEmail: String?,
    ) : AttachState
}
