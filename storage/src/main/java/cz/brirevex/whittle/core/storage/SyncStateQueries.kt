/*
 * Keeps lastVersion in the syncState row with id 0. upsertState always writes id 0 using INSERT OR
 * REPLACE, and selectState reads only id 0, so both work on that same row. Each write notifies
 * listeners on syncState, so live selectState queries run again.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class SyncStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no row while no row with id 0 exists, for example before the first upsertState.
   */
  public fun <T : Any> selectState(mapper: (id: Long, lastVersion: Long) -> T): Query<T> = Query(
      710603501, arrayOf("syncState"), driver, "SyncState.sq", "selectState",
      """SELECT syncState.id, syncState.lastVersion FROM syncState WHERE id = 0""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectState(): Query<SyncState> = selectState(::SyncState)

  public fun upsertState(lastVersion: Long): QueryResult<Long> = driver.execute(-89606502,
      """INSERT OR REPLACE INTO syncState (id, lastVersion) VALUES (0, ?)""", 1) {
    var parameterIndex = 0
    bindLong(parameterIndex++, lastVersion)
  }.also {
    notifyQueries(-89606502) { emit ->
      emit("syncState")
    }
  }
}
