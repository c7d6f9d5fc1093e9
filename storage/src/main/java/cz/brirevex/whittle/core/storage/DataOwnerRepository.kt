package cz.brirevex.whittle.core.storage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A tiny repository for the singleton [AccountOwner] marker row and the [SyncState] watermark.
 */
class DataOwnerRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /** The recorded owner, or `null` when no owner row exists. */
    suspend fun owner(): AccountOwner? = withContext(ioDispatcher) {
        // executeAsOneOrNull gives null for an empty table and throws if more than one owner row
        // exists.
        database.dataOwnerQueries.selectOwner().executeAsOneOrNull()
            ?.let { AccountOwner(uid = it.uid, email = it.email) }
    }

    suspend fun setOwner(uid: String, email: String?) = withContext(ioDispatcher) {
        database.dataOwnerQueries.setOwner(uid = uid, email = email)
    }

    suspend fun clearOwner() = withContext(ioDispatcher) {
        database.dataOwnerQueries.clearOwner()
    }

    /**
     * `true` when the stored sync watermark (`sync_state.last_version`) is greater than 0.
     * A missing state row counts as version 0.
     */
    suspend fun hasSyncedBefore(): Boolean = withContext(ioDispatcher) {
        // With no state row, the watermark counts as 0, so a fresh database reports false.
        val state = database.syncStateQueries.selectState().executeAsOneOrNull()
        (state?.lastVersion ?: 0L) > 0L
    }

    /**
     * Forcibly set the sync watermark back to 0.
     */
    suspend fun resetSyncWatermark() = withContext(ioDispatcher) {
        // Once this runs, hasSyncedBefore returns false until a positive version is stored again.
        database.syncStateQueries.upsertState(lastVersion = 0L)
    }
}
