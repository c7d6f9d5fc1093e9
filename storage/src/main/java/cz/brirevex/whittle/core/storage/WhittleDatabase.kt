/*
 * Declares the database entry point: one object that runs transactions through SQLDelight's
 * Transacter and exposes a query object for each group of tables. Both the schema and construction
 * are handed to the schema and newInstance functions in the corestorage package.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import cz.brirevex.whittle.core.storage.corestorage.schema
import cz.brirevex.whittle.core.storage.corestorage.newInstance

interface WhittleDatabase : Transacter {
  val dataOwnerQueries: DataOwnerQueries

  val foldersQueries: FoldersQueries

  val localWipeQueries: LocalWipeQueries

  val noteLinksQueries: NoteLinksQueries

  val noteSyncVersionsQueries: NoteSyncVersionsQueries

  val notesQueries: NotesQueries

  val projectsQueries: ProjectsQueries

  val syncMetaQueries: SyncMetaQueries

  val syncStateQueries: SyncStateQueries

  val tasksQueries: TasksQueries

  val vaultQueries: VaultQueries

  companion object {
    /**
     * Read anew through a getter on each access; its create and migrate steps prepare the driver's
     * database before queries run.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = WhittleDatabase::class.schema

    /**
     * Lets callers write WhittleDatabase(driver, ...) as if calling a constructor. Each adapter
     * maps custom column types for its table.
     */
    operator fun invoke(
      driver: SqlDriver,
      foldersAdapter: Folders.Adapter,
      localSyncMetaAdapter: LocalSyncMeta.Adapter,
      notesAdapter: Notes.Adapter,
      tasksAdapter: Tasks.Adapter,
    ): WhittleDatabase = WhittleDatabase::class.newInstance(driver, foldersAdapter, localSyncMetaAdapter, notesAdapter,
        tasksAdapter)
  }
}
