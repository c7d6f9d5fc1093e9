package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.db.QueryResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Přístup k persistovanému seznamu vaultů. Držen v SQL tabulce.
 *
 * Dispatcher lze injektovat, výchozí je `Dispatchers.Default`.
 */
class VaultListRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * The getter reads database.vaultQueries on every access instead of holding one instance.
     */
    private val queries: VaultQueries get() = database.vaultQueries

    /** Uložený seznam vaultů jako JSON (nebo `null`, pokud ještě nikdy nebyl uložen). */
    suspend fun listJson(): String? = withContext(ioDispatcher) {
        // Null when no row exists; more than one row throws.
        queries.selectVaultList().executeAsOneOrNull()
    }

    /** Uloží (nebo přepíše) celý seznam vaultů jako jeden JSON blob. */
    suspend fun saveListJson(json: String): QueryResult<Long> = withContext(ioDispatcher) {
        queries.saveVaultList(json)
    }

    /**
     * Deletes every stored vault row, on the same dispatcher as the other calls.
     */
    suspend fun wipeAll(): QueryResult<Long> = withContext(ioDispatcher) {
        queries.wipeAllVaults()
    }
}
