@file:JvmName("WhittleDatabaseImplKt")

package cz.brirevex.whittle.core.storage.corestorage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import cz.brirevex.whittle.core.storage.Folders
import cz.brirevex.whittle.core.storage.LocalSyncMeta
import cz.brirevex.whittle.core.storage.Notes
import cz.brirevex.whittle.core.storage.Tasks
import cz.brirevex.whittle.core.storage.WhittleDatabase

import kotlin.reflect.KClass

/**
 * This always returns the single Schema object, so version and migrations come from one place.
 */
internal val KClass<WhittleDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WhittleDatabaseImpl.Schema

/**
 * The adapters must be given in the same order as the constructor parameters.
 */
internal fun KClass<WhittleDatabase>.newInstance(
  driver: SqlDriver,
  foldersAdapter: Folders.Adapter,
  localSyncMetaAdapter: LocalSyncMeta.Adapter,
  notesAdapter: Notes.Adapter,
  tasksAdapter: Tasks.Adapter,
): WhittleDatabase = WhittleDatabaseImpl(driver, foldersAdapter, localSyncMetaAdapter, notesAdapter,
    tasksAdapter)
