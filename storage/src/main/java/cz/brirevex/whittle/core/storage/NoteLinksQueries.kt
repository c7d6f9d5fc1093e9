/*
 * Reads and writes the noteLinks table, which maps a source note path to each title that note
 * links to. The backlink query registers its listeners on the noteLinks table. Both write methods
 * call notifyQueries with that same table name after they run, so any observing Query re-runs
 * after an insert or a delete.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class NoteLinksQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the source paths whose stored normalized target equals the argument. The caller must
   * normalize the title the same way it was normalized on insert, or matches are missed.
   */
  public fun selectBacklinksForTitle(targetTitleNormalized: String): Query<String> =
      SelectBacklinksForTitleQuery(targetTitleNormalized) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteBySource(sourcePath: String): QueryResult<Long> =
    driver.execute(
      identifier = 343540502,
      sql = """DELETE FROM noteLinks WHERE sourcePath = ?""",
      parameters = 1,
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, sourcePath)
    }.also {
      notifyQueries(343540502) { emit ->
        emit("noteLinks")
      }
    }

  /**
   * OR REPLACE makes a row that collides with a uniqueness constraint overwrite the old row
   * instead of failing.
   */
  public fun insert(
    sourcePath: String,
    targetTitleNormalized: String,
    targetTitleRaw: String,
  ): QueryResult<Long> =
    driver.execute(
      identifier = -1773716302,
      sql = """INSERT OR REPLACE INTO noteLinks (sourcePath, targetTitleNormalized, targetTitleRaw) VALUES (?, ?, ?)""",
      parameters = 3,
    ) {
      // Binding indexes start at zero and must follow the order of the ? placeholders in the SQL.
      var parameterIndex = 0
      bindString(parameterIndex++, sourcePath)
      bindString(parameterIndex++, targetTitleNormalized)
      bindString(parameterIndex++, targetTitleRaw)
    }.also {
      notifyQueries(-1773716302) { emit ->
        emit("noteLinks")
      }
    }

  private inner class SelectBacklinksForTitleQuery<out T : Any>(
    public val targetTitleNormalized: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("noteLinks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("noteLinks", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -2041624084,
      sql = """SELECT sourcePath FROM noteLinks WHERE targetTitleNormalized = ?""",
      mapper = mapper,
      parameters = 1,
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, targetTitleNormalized)
    }

    override fun toString(): String = "NoteLinks.sq:selectBacklinksForTitle"
  }
}
