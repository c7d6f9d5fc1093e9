/*
 * Exposes a SQL database as one object holding a query group per table area, and defines the
 * schema that builds or upgrades those tables. A single SqlDriver is shared by TransacterImpl and
 * every query group, so a transaction opened on this object covers statements from any group. The
 * Schema object builds the version-9 tables directly on a fresh database. On an older one, it
 * applies versioned steps in ascending order and can run caller callbacks between them, each
 * seeing the tables as they stood at its version.
 */
package cz.brirevex.whittle.core.storage.corestorage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import cz.brirevex.whittle.core.storage.DataOwnerQueries
import cz.brirevex.whittle.core.storage.Folders
import cz.brirevex.whittle.core.storage.FoldersQueries
import cz.brirevex.whittle.core.storage.LocalSyncMeta
import cz.brirevex.whittle.core.storage.LocalWipeQueries
import cz.brirevex.whittle.core.storage.NoteLinksQueries
import cz.brirevex.whittle.core.storage.NoteSyncVersionsQueries
import cz.brirevex.whittle.core.storage.Notes
import cz.brirevex.whittle.core.storage.NotesQueries
import cz.brirevex.whittle.core.storage.ProjectsQueries
import cz.brirevex.whittle.core.storage.SyncMetaQueries
import cz.brirevex.whittle.core.storage.SyncStateQueries
import cz.brirevex.whittle.core.storage.Tasks
import cz.brirevex.whittle.core.storage.TasksQueries
import cz.brirevex.whittle.core.storage.VaultQueries
import cz.brirevex.whittle.core.storage.WhittleDatabase

import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as WhittleDatabase::class.schema without naming the implementation
 * class.
 */
internal val KClass<WhittleDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WhittleDatabaseImpl.Schema

/**
 * Builds the implementation from a driver plus the column adapters for the four tables that need
 * type conversion: folders, localSyncMeta, notes and tasks.
 */
internal fun KClass<WhittleDatabase>.newInstance(
  driver: SqlDriver,
  foldersAdapter: Folders.Adapter,
  localSyncMetaAdapter: LocalSyncMeta.Adapter,
  notesAdapter: Notes.Adapter,
  tasksAdapter: Tasks.Adapter,
): WhittleDatabase = WhittleDatabaseImpl(driver, foldersAdapter, localSyncMetaAdapter, notesAdapter,
    tasksAdapter)

/**
 * Constructor parameters are not stored as properties; they are only consumed while the query
 * groups below are built.
 */
internal class WhittleDatabaseImpl(
  driver: SqlDriver,
  foldersAdapter: Folders.Adapter,
  localSyncMetaAdapter: LocalSyncMeta.Adapter,
  notesAdapter: Notes.Adapter,
  tasksAdapter: Tasks.Adapter,
) : TransacterImpl(driver), WhittleDatabase {
  // Every query group is created eagerly at construction and holds the same driver, so a group
  // cannot point at a different database than the transacter.
  override val dataOwnerQueries: DataOwnerQueries = DataOwnerQueries(driver)

  override val foldersQueries: FoldersQueries = FoldersQueries(driver, foldersAdapter)

  override val localWipeQueries: LocalWipeQueries = LocalWipeQueries(driver)

  override val noteLinksQueries: NoteLinksQueries = NoteLinksQueries(driver)

  override val noteSyncVersionsQueries: NoteSyncVersionsQueries = NoteSyncVersionsQueries(driver)

  override val notesQueries: NotesQueries = NotesQueries(driver, notesAdapter)

  override val projectsQueries: ProjectsQueries = ProjectsQueries(driver)

  // The localSyncMeta table's adapter goes to SyncMetaQueries, as the query group's name differs
  // from the table's.
  override val syncMetaQueries: SyncMetaQueries = SyncMetaQueries(driver, localSyncMetaAdapter)

  override val syncStateQueries: SyncStateQueries = SyncStateQueries(driver)

  override val tasksQueries: TasksQueries = TasksQueries(driver, tasksAdapter)

  override val vaultQueries: VaultQueries = VaultQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal one more than the highest step in migrateInternal, whose last block moves from 8
    // to 9. A new step needs this raised with it, or migrate will never be asked to run that step.
    override val version: Long
      get() = 9

    // Builds the final shape in one pass rather than replaying the migration steps. A fresh
    // install and an upgraded one end with the same tables only while these statements are kept in
    // step with migrateInternal. For example, vaultItems here already has the (vaultId, id) key
    // that the version-7 step produces.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE dataOwner (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    uid TEXT NOT NULL,
          |    email TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE folders (
          |    path TEXT NOT NULL PRIMARY KEY,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE noteLinks (
          |    sourcePath TEXT NOT NULL,
          |    targetTitleNormalized TEXT NOT NULL,
          |    targetTitleRaw TEXT NOT NULL,
          |    PRIMARY KEY (sourcePath, targetTitleNormalized)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE noteSyncVersions (
          |    path TEXT NOT NULL PRIMARY KEY,
          |    version INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE notes (
          |    path TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    frontmatter TEXT NOT NULL,
          |    rawMarkdown TEXT NOT NULL,
          |    tags TEXT NOT NULL,
          |    linkedTaskIds TEXT NOT NULL,
          |    projectId TEXT,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE projects (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    notePath TEXT,
          |    color TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE localSyncMeta (
          |    entityId TEXT NOT NULL PRIMARY KEY,
          |    entityType TEXT NOT NULL,
          |    dirty INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE syncState (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    lastVersion INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE tasks (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    notePath TEXT,
          |    parentTaskId TEXT,
          |    status TEXT NOT NULL,
          |    priority TEXT,
          |    dueDate TEXT,
          |    scheduledTime TEXT,
          |    reminderTime TEXT,
          |    recurrence TEXT,
          |    tags TEXT NOT NULL,
          |    projectId TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    completedAt TEXT
          |)
          """.trimMargin(), 0)
      // The composite key lets the same item id exist once per vault rather than once overall.
      driver.execute(null, """
          |CREATE TABLE vaultItems (
          |    vaultId TEXT NOT NULL,
          |    id TEXT NOT NULL,
          |    -- Server version this blob is based on; 0 = never synced.
          |    version INTEGER NOT NULL,
          |    keyVersion INTEGER NOT NULL,
          |    -- NULL with dirty = deleted here, delete not pushed yet.
          |    blob TEXT,
          |    dirty INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (vaultId, id)
          |)
          """.trimMargin(), 0)
      // One row per vault, keyed by vaultId, matching the shape the version-7 and version-8 steps
      // produce.
      driver.execute(null, """
          |CREATE TABLE vaultState (
          |    vaultId TEXT NOT NULL PRIMARY KEY,
          |    lastVersion INTEGER NOT NULL,
          |    stateJson TEXT,
          |    name TEXT,
          |    -- 1 = this device asked another one for the key; that approval unlocks once, then the key is dropped.
          |    pairingPending INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE vaultList (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    listJson TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block runs when oldVersion <= k and newVersion > k, applying the step from version k to
    // k+1. With oldVersion 5 and newVersion 9, the blocks for 5, 6, 7 and 8 run and blocks 1 to 4
    // are skipped. Blocks run in ascending order, so a later step may rely on tables an earlier
    // step made.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """ALTER TABLE tasks ADD COLUMN reminderTime TEXT""", 0)
      }
      // notes is created here without projectId; the next step adds that column. A database
      // starting at 2 or below therefore gets both in order.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE notes (
            |    path TEXT NOT NULL PRIMARY KEY,
            |    title TEXT NOT NULL,
            |    frontmatter TEXT NOT NULL,
            |    rawMarkdown TEXT NOT NULL,
            |    tags TEXT NOT NULL,
            |    linkedTaskIds TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE noteLinks (
            |    sourcePath TEXT NOT NULL,
            |    targetTitleNormalized TEXT NOT NULL,
            |    targetTitleRaw TEXT NOT NULL,
            |    PRIMARY KEY (sourcePath, targetTitleNormalized)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE noteSyncVersions (
            |    path TEXT NOT NULL PRIMARY KEY,
            |    version INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """ALTER TABLE projects ADD COLUMN color TEXT""", 0)
        driver.execute(null, """ALTER TABLE notes ADD COLUMN projectId TEXT""", 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |CREATE TABLE folders (
            |    path TEXT NOT NULL PRIMARY KEY,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """
            |CREATE TABLE dataOwner (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    uid TEXT NOT NULL,
            |    email TEXT
            |)
            """.trimMargin(), 0)
      }
      // These single-key tables are rebuilt with a vaultId key by the following step whenever the
      // target is above 7.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |CREATE TABLE vaultItems (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    version INTEGER NOT NULL,
            |    keyVersion INTEGER NOT NULL,
            |    blob TEXT,
            |    dirty INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE vaultState (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    lastVersion INTEGER NOT NULL,
            |    stateJson TEXT
            |)
            """.trimMargin(), 0)
      }
      // vaultItems/vaultState get keyed by vaultId; the rows already there move to
      // vault 'main'.
      if (oldVersion <= 7 && newVersion > 7) {
        // The primary key itself changes, so rows are copied into a new table, the old one is
        // dropped, and the new one is renamed into place. The drop has to come before the rename
        // because the name vaultItems would otherwise still be taken.
        driver.execute(null, """
            |CREATE TABLE vaultItemsNew (
            |    vaultId TEXT NOT NULL,
            |    id TEXT NOT NULL,
            |    version INTEGER NOT NULL,
            |    keyVersion INTEGER NOT NULL,
            |    blob TEXT,
            |    dirty INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (vaultId, id)
            |)
            """.trimMargin(), 0)
        // Each old row gets vaultId 'main'. Old ids were already unique on their own, so every
        // (vaultId, id) pair stays unique.
        driver.execute(null, """INSERT INTO vaultItemsNew (vaultId, id, version, keyVersion, blob, dirty) SELECT 'main', id, version, keyVersion, blob, dirty FROM vaultItems""", 0)
        driver.execute(null, """DROP TABLE vaultItems""", 0)
        driver.execute(null, """ALTER TABLE vaultItemsNew RENAME TO vaultItems""", 0)
        driver.execute(null, """
            |CREATE TABLE vaultStateNew (
            |    vaultId TEXT NOT NULL PRIMARY KEY,
            |    lastVersion INTEGER NOT NULL,
            |    stateJson TEXT,
            |    name TEXT
            |)
            """.trimMargin(), 0)
        // The old integer id column is not copied; vaultId becomes 'main' and name starts as NULL
        // for the carried-over row.
        driver.execute(null, """INSERT INTO vaultStateNew (vaultId, lastVersion, stateJson, name) SELECT 'main', lastVersion, stateJson, NULL FROM vaultState""", 0)
        driver.execute(null, """DROP TABLE vaultState""", 0)
        driver.execute(null, """ALTER TABLE vaultStateNew RENAME TO vaultState""", 0)
        driver.execute(null, """
            |CREATE TABLE vaultList (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    listJson TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        // The DEFAULT gives existing vaultState rows 0, which is what lets a NOT NULL column be
        // added to a table that already has rows.
        driver.execute(null, """ALTER TABLE vaultState ADD COLUMN pairingPending INTEGER NOT NULL DEFAULT 0""",
            0)
      }
      return QueryResult.Unit
    }

    // Callbacks whose afterVersion lies in [oldVersion, newVersion) are sorted ascending. For
    // each, the schema is first raised to afterVersion + 1 and then the callback runs, so it sees
    // the tables as of that version. Example: oldVersion 6, newVersion 9, one callback at 7.
    // migrateInternal(6, 8) runs steps 6 and 7, the callback runs, and lastVersion becomes 8. A
    // callback at 5 would be filtered out.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Two callbacks with the same afterVersion both run in sorted order. The second call is
      // migrateInternal(v, v), which matches no block and so changes nothing.
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }.sortedBy { it.afterVersion
          }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }

      // Runs whatever steps remain after the last callback. In the example above,
      // migrateInternal(8, 9) applies step 8. If the last callback was at newVersion - 1,
      // lastVersion already equals newVersion and this is skipped.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)

      return QueryResult.Unit
    }
  }
}
