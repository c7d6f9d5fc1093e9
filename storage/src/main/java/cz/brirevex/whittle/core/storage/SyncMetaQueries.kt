/*
 * Records which entities have local changes waiting to sync, in the localSyncMeta table. markDirty
 * writes a row with dirty fixed to 1, clearDirty deletes the entity's rows outright rather than
 * setting dirty to 0, and selectDirty lists the rows where dirty = 1. Each write notifies
 * listeners on localSyncMeta, so live selectDirty queries run again.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import cz.brirevex.whittle.core.model.EntityType

public class SyncMetaQueries(
  driver: SqlDriver,
  private val localSyncMetaAdapter: LocalSyncMeta.Adapter,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the columns in SELECT order; entityType is stored as text and decoded
   * through the adapter.
   */
  public fun <T : Any> selectDirty(mapper: (
    entityId: String,
    entityType: EntityType,
    dirty: Boolean,
  ) -> T): Query<T> = Query(362999596, arrayOf("localSyncMeta"), driver, "SyncMeta.sq",
      "selectDirty",
      """SELECT localSyncMeta.entityId, localSyncMeta.entityType, localSyncMeta.dirty FROM localSyncMeta WHERE dirty = 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      localSyncMetaAdapter.entityTypeAdapter.decode(cursor.getString(1)!!),
      cursor.getBoolean(2)!!
    )
  }

  public fun selectDirty(): Query<LocalSyncMeta> = selectDirty(::LocalSyncMeta)

  /**
   * dirty is written as the literal 1 in the SQL, so only the id and the encoded type are bound.
   */
  public fun markDirty(entityId: String, entityType: EntityType): QueryResult<Long> =
      driver.execute(1462427003,
      """INSERT OR REPLACE INTO localSyncMeta (entityId, entityType, dirty) VALUES (?, ?, 1)""",
      2) {
    var parameterIndex = 0
    bindString(parameterIndex++, entityId)
    bindString(parameterIndex++, localSyncMetaAdapter.entityTypeAdapter.encode(entityType))
  }.also {
    notifyQueries(1462427003) { emit ->
      emit("localSyncMeta")
    }
  }

  /**
   * Matches on entityId alone, so rows for every entityType sharing that id are removed.
   */
  public fun clearDirty(entityId: String): QueryResult<Long> = driver.execute(1464269775,
      """DELETE FROM localSyncMeta WHERE entityId = ?""", 1) {
    var parameterIndex = 0
    bindString(parameterIndex++, entityId)
  }.also {
    notifyQueries(1464269775) { emit ->
      emit("localSyncMeta")
    }
  }
}
