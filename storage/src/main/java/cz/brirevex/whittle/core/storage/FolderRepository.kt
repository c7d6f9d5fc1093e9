package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Folder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Persistence for folders. Local writes change the folder row and call
 * `markDirty` in `sync_meta` within the same transaction.
 */
class FolderRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /** All folders. */
    fun observeAll(): Flow<List<Folder>> =
        database.foldersQueries
            .selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toFolder() } }

    suspend fun findByPath(path: String): Folder? = withContext(ioDispatcher) {
        database.foldersQueries.selectByPath(path).executeAsOneOrNull()?.toFolder()
    }

    /** Insert or replace [folder], marking it dirty in `sync_meta`. */
    suspend fun upsert(folder: Folder) = withContext(ioDispatcher) {
        // Both writes commit or roll back together, so a folder change is never left without its
        // dirty mark.
        database.transaction {
            writeFolder(folder)
            database.syncMetaQueries.markDirty(folder.path, EntityType.FOLDER)
        }
    }

    /** Delete the folder at [path], marking it dirty in `sync_meta`. */
    suspend fun delete(path: String) = withContext(ioDispatcher) {
        database.transaction {
            database.foldersQueries.deleteByPath(path)
            // Marks the path dirty even when no row matched, so deleting an absent folder is still
            // recorded.
            database.syncMetaQueries.markDirty(path, EntityType.FOLDER)
        }
    }

    /**
     * Write a server-side folder record onto this device (sync engine). Does
     * NOT call `markDirty`.
     */
    suspend fun applyFromServer(folder: Folder) = withContext(ioDispatcher) {
        // Leaves sync_meta untouched, so applying a server record is not recorded as a local
        // change.
        writeFolder(folder)
    }

    /** Delete from a server-side delete-log entry (sync engine). No `markDirty`. */
    suspend fun applyDeleteFromServer(path: String) = withContext(ioDispatcher) {
        database.foldersQueries.deleteByPath(path)
    }

    /**
     * Shared by local and server writes; each caller decides whether to mark dirty.
     */
    private fun writeFolder(folder: Folder) {
        database.foldersQueries.insertOrReplace(folder.path, folder.updatedAt)
    }
}

/**
 * Copies both fields as they are; updatedAt is already an Instant here.
 */
internal fun Folders.toFolder(): Folder = Folder(
    path = path,
    updatedAt = updatedAt,
)
