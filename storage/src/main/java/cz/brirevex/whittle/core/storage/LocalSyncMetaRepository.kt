/*
 * Runs sync-metadata and sync-state queries on the given dispatcher, so callers suspend instead of
 * blocking on the database. Dirty ids and clearing go through syncMetaQueries, while the last
 * known version is read and stored through syncStateQueries.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.db.QueryResult
import cz.brirevex.whittle.core.model.EntityType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class LocalSyncMetaRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    /**
     * Loads every dirty row and keeps only those matching entityType in memory; an empty list
     * means none of that type are dirty.
     */
    public suspend fun dirtyIds(entityType: EntityType): List<String> = withContext(ioDispatcher) {
        database.syncMetaQueries.selectDirty().executeAsList()
            .filter { it.entityType == entityType }
            .map { it.entityId }
    }

    public suspend fun clearDirty(entityId: String): QueryResult<Long> = withContext(ioDispatcher) {
        database.syncMetaQueries.clearDirty(entityId = entityId)
    }

    public suspend fun lastKnownVersion(): Long = withContext(ioDispatcher) {
        // With no state row yet, the version starts at 0.
        database.syncStateQueries.selectState().executeAsOneOrNull()?.lastVersion ?: 0L
    }

    public suspend fun setLastKnownVersion(version: Long): QueryResult<Long> = withContext(ioDispatcher) {
        database.syncStateQueries.upsertState(lastVersion = version)
    }
}
