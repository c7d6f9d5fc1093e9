/*
 * Wraps SQL access to the projects table over a SqlDriver. The two read methods return Query
 * objects that turn each cursor row into a caller-supplied type or into Projects. insertOrReplace
 * and deleteById run their statements at once, then notify listeners registered under "projects".
 * Both read queries listen on that same table name, so any write here lets live queries re-run.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ProjectsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, 0 to 3, in SELECT order. id and name are asserted non-null,
   * while notePath and color may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    notePath: String?,
    color: String?,
  ) -> T): Query<T> = Query(-1959663487, arrayOf("projects"), driver, "Projects.sq", "selectAll",
      "SELECT projects.id, projects.name, projects.notePath, projects.color FROM projects") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun selectAll(): Query<Projects> = selectAll { id, name, notePath, color ->
    Projects(
      id,
      name,
      notePath,
      color
    )
  }

  /**
   * A bound parameter is needed here, so this uses SelectByIdQuery rather than the plain Query
   * constructor used by selectAll.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    notePath: String?,
    color: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * The lambda names its first argument id_ so it does not shadow the method's id parameter.
   */
  public fun selectById(id: String): Query<Projects> = selectById(id) { id_, name, notePath, color
    ->
    Projects(
      id_,
      name,
      notePath,
      color
    )
  }

  public fun insertOrReplace(
    id: String,
    name: String,
    notePath: String?,
    color: String?,
  ): QueryResult<Long> {
    // Under SQLite's INSERT OR REPLACE, a row that conflicts on a uniqueness constraint is removed
    // and the new one inserted, rather than the statement failing. The 4 is the placeholder count.
    val result = driver.execute(2075575572, """
        |INSERT OR REPLACE INTO projects (id, name, notePath, color)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind indices start at 0 and must follow the placeholder order (id, name, notePath,
          // color). A null notePath or color binds SQL NULL.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, notePath)
          bindString(parameterIndex++, color)
        }
    // Notification runs after execute, so re-queried observers already see the changed row.
    // Without it, observers of selectAll and selectById would stay stale.
    notifyQueries(2075575572) { emit ->
      emit("projects")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-1494406623, """DELETE FROM projects WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    // Listeners are notified even when no row matched the id.
    notifyQueries(-1494406623) { emit ->
      emit("projects")
    }
    return result
  }

  /**
   * Holds the id so it is bound again on every execute. Listeners attach to the whole table, so a
   * write to any project re-runs this query, not only writes to this id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("projects", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("projects", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-619984654,
        """SELECT projects.id, projects.name, projects.notePath, projects.color FROM projects WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Projects.sq:selectById"
  }
}
