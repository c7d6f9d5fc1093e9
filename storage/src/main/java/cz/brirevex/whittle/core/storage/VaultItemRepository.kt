/*
 * Reads and writes the item rows and the per-vault state row of one vault through SQLDelight
 * queries, passing the constructor's vaultId to every query. Each call runs on ioDispatcher, which
 * defaults to Dispatchers.Default. Rows become StoredVaultItem values through toStored, and the
 * state setters run their ensure and update steps inside a single transaction.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-vault item repository — every call is scoped to one vault.
 */
class VaultItemRepository(
    private val database: WhittleDatabase,
    private val vaultId: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * A getter, so database.vaultQueries is read again on each access rather than held in a field.
     */
    private val queries get() = database.vaultQueries

    suspend fun all(): List<StoredVaultItem> = withContext(ioDispatcher) {
        queries.selectAllItems(vaultId).executeAsList().map { it.toStored() }
    }

    suspend fun find(id: String): StoredVaultItem? = withContext(ioDispatcher) {
        queries.selectItem(vaultId, id).executeAsOneOrNull()?.toStored()
    }

    suspend fun dirty(): List<StoredVaultItem> = withContext(ioDispatcher) {
        queries.selectDirtyItems(vaultId).executeAsList().map { it.toStored() }
    }

    suspend fun put(item: StoredVaultItem): QueryResult<Long> = withContext(ioDispatcher) {
        // Booleans are stored as 1 or 0, and keyVersion is widened from Int to Long for the
        // column.
        queries.upsertItem(vaultId, item.id, item.version, item.keyVersion.toLong(), item.blob, if (item.dirty) 1L else 0L)
    }

    suspend fun putAll(items: List<StoredVaultItem>) = withContext(ioDispatcher) {
        // The whole batch is one SQLDelight transaction, so an exception from any upsert rolls
        // back the earlier ones.
        queries.transaction {
            for (item in items) {
                queries.upsertItem(
                    vaultId, item.id, item.version, item.keyVersion.toLong(), item.blob, if (item.dirty) 1L else 0L,
                )
            }
        }
    }

    suspend fun remove(id: String): QueryResult<Long> = withContext(ioDispatcher) {
        queries.deleteItem(vaultId, id)
    }

    suspend fun lastVersion(): Long = withContext(ioDispatcher) {
        // A vault with no state row reports version 0.
        queries.selectVaultState(vaultId).executeAsOneOrNull()?.lastVersion ?: 0L
    }

    suspend fun stateJson(): String? = withContext(ioDispatcher) {
        queries.selectVaultState(vaultId).executeAsOneOrNull()?.stateJson
    }

    suspend fun saveState(lastVersion: Long, stateJson: String?) = withContext(ioDispatcher) {
        queries.transaction {
            // ensureVaultState runs before the update and in the same transaction, so the update
            // targets the row it ensures.
            queries.ensureVaultState(vaultId)
            queries.updateVaultState(lastVersion, stateJson, vaultId)
        }
    }

    suspend fun name(): String? = withContext(ioDispatcher) {
        queries.selectVaultState(vaultId).executeAsOneOrNull()?.name
    }

    suspend fun saveName(name: String?) = withContext(ioDispatcher) {
        queries.transaction {
            queries.ensureVaultState(vaultId)
            queries.saveVaultName(name, vaultId)
        }
    }

    suspend fun pairingPending(): Boolean = withContext(ioDispatcher) {
        // A missing row, or any stored value other than 1, reads as false.
        queries.selectVaultState(vaultId).executeAsOneOrNull()?.pairingPending == 1L
    }

    suspend fun setPairingPending(pending: Boolean) = withContext(ioDispatcher) {
        queries.transaction {
            queries.ensureVaultState(vaultId)
            queries.setPairingPending(if (pending) 1L else 0L, vaultId)
        }
    }

    suspend fun wipe(): QueryResult<Long> = withContext(ioDispatcher) {
        queries.wipeVault(vaultId)
    }

    /**
     * Reverses put's encoding: dirty 1 becomes true and 0 becomes false, and keyVersion narrows
     * back to Int.
     */
    private fun VaultItems.toStored() = StoredVaultItem(id, version, keyVersion.toInt(), blob, dirty == 1L)
}
