/*
 * Reads and writes the folders table, whose rows pair a path with an updatedAt instant stored as
 * text through foldersAdapter. Reads return Query objects: selectAll is built inline, while
 * selectByPath uses an inner class that holds the bound path. Both writes call notifyQueries for
 * the folders table after executing, so listeners on either read query re-run. The overloads
 * without a mapper delegate to the mapper forms to build Folders.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.time.Instant

public class FoldersQueries(
  driver: SqlDriver,
  private val foldersAdapter: Folders.Adapter,
) : TransacterImpl(driver) {
  /**
   * Column 0 is the path and column 1 the encoded instant; the !! means a null column throws
   * instead of being mapped.
   */
  public fun <T : Any> selectAll(mapper: (path: String, updatedAt: Instant) -> T): Query<T> =
      Query(29505358, arrayOf("folders"), driver, "Folders.sq", "selectAll",
      "SELECT folders.path, folders.updatedAt FROM folders") { cursor ->
    mapper(
      cursor.getString(0)!!,
      foldersAdapter.updatedAtAdapter.decode(cursor.getString(1)!!)
    )
  }

  public fun selectAll(): Query<Folders> = selectAll { path, updatedAt ->
    Folders(
      path,
      updatedAt
    )
  }

  public fun <T : Any> selectByPath(path: String, mapper: (path: String, updatedAt: Instant) -> T):
      Query<T> = SelectByPathQuery(path) { cursor ->
    mapper(
      cursor.getString(0)!!,
      foldersAdapter.updatedAtAdapter.decode(cursor.getString(1)!!)
    )
  }

  public fun selectByPath(path: String): Query<Folders> = selectByPath(path) { path_, updatedAt ->
    Folders(
      path_,
      updatedAt
    )
  }

  /**
   * INSERT OR REPLACE turns a conflict on an existing unique key into a replacement of that row
   * instead of a failure.
   */
  public fun insertOrReplace(path: String, updatedAt: Instant): QueryResult<Long> {
    val result = driver.execute(1219626529, """
        |INSERT OR REPLACE INTO folders (path, updatedAt)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, path)
          bindString(1, foldersAdapter.updatedAtAdapter.encode(updatedAt))
        }
    // Notifying after the write is what makes live folder queries re-run and see the change.
    notifyQueries(1219626529) { emit ->
      emit("folders")
    }
    return result
  }

  public fun deleteByPath(path: String): QueryResult<Long> {
    val result = driver.execute(59799998, """DELETE FROM folders WHERE path = ?""", 1) {
          bindString(0, path)
        }
    notifyQueries(59799998) { emit ->
      emit("folders")
    }
    return result
  }

  /**
   * Listeners attach to the folders table, the same name the writes emit, and each execute binds
   * the stored path again.
   */
  private inner class SelectByPathQuery<out T : Any>(
    public val path: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("folders", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("folders", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1434277809,
    "SELECT folders.path, folders.updatedAt FROM folders WHERE path = ?", mapper, 1) {
      bindString(0, path)
    }

    override fun toString(): String = "Folders.sq:selectByPath"
  }
}
