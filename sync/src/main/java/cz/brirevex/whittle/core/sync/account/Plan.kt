package cz.brirevex.whittle.core.sync.account

import cz.brirevex.whittle.core.sync.SyncDomain
import kotlinx.serialization.Serializable

/**
 * One MiB; 250 * MB is 262,144,000 bytes and 1L shl 30 is 1,073,741,824.
 */
private const val MB = 1L shl 20

// Each tier gates which synced domains run, whether the vault is included, and its byte quota.
@Serializable
enum class PlanTier(
    val tasks: Boolean,
    val notes: Boolean,
    val vault: Boolean,
    val quotaBytes: Long,
) {
    FREE(false, false, false, 0),
    TASKS(true, false, false, 250 * MB),
    NOTES(false, true, false, 250 * MB),
    NOTES_VAULT(false, true, true, 250 * MB),
    BOTH(true, true, false, 1L shl 30),
    ALL(true, true, true, 1L shl 30);

    /**
     * Vault adds no domain of its own.
     */
    val domains: Set<SyncDomain>
        get() = buildSet {
            if (tasks) add(SyncDomain.TASKS)
            if (notes) add(SyncDomain.NOTES)
        }

    companion object {
        /**
         * With vault folded, all eight flag combinations match an entry, so first never throws.
         */
        fun of(tasks: Boolean, notes: Boolean, vault: Boolean): PlanTier =
            // vault folds to vault&&notes: there is no notes-less vault tier, and folding here
            // (not trusting callers) keeps an impossible {vault:true, notes:false} from ever
            // becoming a stored value.
            PlanTier.entries.first { it.tasks == tasks && it.notes == notes && it.vault == (vault && notes) }
    }
}
