/*
 * Runs SQL against the noteSyncVersions table through an SqlDriver: a lookup of a path's version,
 * an insert-or-replace upsert, and a delete by path. Each write then notifies listeners registered
 * under the table name, so selectVersion queries being observed re-run after a change.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class NoteSyncVersionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The non-null assertion throws if the version column reads null.
   */
  public fun selectVersion(path: String): Query<Long> = SelectVersionQuery(path) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(path: String, version: Long): QueryResult<Long> {
    val result = driver.execute(-1027329375,
        """INSERT OR REPLACE INTO noteSyncVersions (path, version) VALUES (?, ?)""", 2) {
          bindString(0, path)
          bindLong(1, version)
        }
    notifyQueries(-1027329375) { emit ->
      emit("noteSyncVersions")
    }
    return result
  }

  public fun deleteByPath(path: String): QueryResult<Long> {
    // A path with no row deletes nothing, yet listeners are still notified below.
    val result = driver.execute(1932780185, """DELETE FROM noteSyncVersions WHERE path = ?""", 1) {
          bindString(0, path)
        }
    notifyQueries(1932780185) { emit ->
      emit("noteSyncVersions")
    }
    return result
  }

  /**
   * Listeners attach to the whole table rather than one path, so a write to any path notifies
   * every selectVersion query.
   */
  private inner class SelectVersionQuery<out T : Any>(
    public val path: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("noteSyncVersions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("noteSyncVersions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(744418954,
        """SELECT version FROM noteSyncVersions WHERE path = ?""", mapper, 1) {
      bindString(0, path)
    }

    override fun toString(): String = "NoteSyncVersions.sq:selectVersion"
  }
}
