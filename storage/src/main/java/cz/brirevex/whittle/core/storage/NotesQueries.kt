/*
 * Typed SQLDelight access to the notes table: read all rows or one path, upsert and delete. Reads
 * return Query objects whose cursor rows go through mapNotes, which decodes the text-stored
 * columns with the Notes.Adapter codecs. It then hands the eight values to the caller's mapper or
 * to the Notes constructor. Writes run straight on the driver and then notify listeners registered
 * on the notes table, which covers every query built here.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

public class NotesQueries(
  driver: SqlDriver,
  private val notesAdapter: Notes.Adapter,
) : TransacterImpl(driver) {
  /**
   * The columns are listed by name, so a migrated table (projectId added last) reads the same.
   */
  public fun <T : Any> selectAll(mapper: (
    path: String,
    title: String,
    frontmatter: Map<String, String>,
    rawMarkdown: String,
    tags: Set<String>,
    linkedTaskIds: Set<String>,
    projectId: String?,
    updatedAt: Instant,
  ) -> T): Query<T> = Query(-1046418557, arrayOf("notes"), driver, "Notes.sq", "selectAll",
      "SELECT notes.path, notes.title, notes.frontmatter, notes.rawMarkdown, notes.tags, notes.linkedTaskIds, notes.projectId, notes.updatedAt FROM notes") { cursor ->
    mapNotes(cursor, mapper)
  }

  /**
   * Passing ::Notes as the mapper ties the Notes constructor's parameter order to the column order
   * that mapNotes reads.
   */
  public fun selectAll(): Query<Notes> = selectAll(::Notes)

  public fun <T : Any> selectByPath(path: String, mapper: (
    path: String,
    title: String,
    frontmatter: Map<String, String>,
    rawMarkdown: String,
    tags: Set<String>,
    linkedTaskIds: Set<String>,
    projectId: String?,
    updatedAt: Instant,
  ) -> T): Query<T> = SelectByPathQuery(path) { cursor ->
    mapNotes(cursor, mapper)
  }

  public fun selectByPath(path: String): Query<Notes> = selectByPath(path, ::Notes)

  /**
   * SQLite replaces any existing row that conflicts on the path, so this also serves as an update.
   */
  public fun insertOrReplace(
    path: String,
    title: String,
    frontmatter: Map<String, String>,
    rawMarkdown: String,
    tags: Set<String>,
    linkedTaskIds: Set<String>,
    projectId: String?,
    updatedAt: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1563104875, """
        |INSERT OR REPLACE INTO notes (path, title, frontmatter, rawMarkdown, tags, linkedTaskIds, projectId, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, path)
          bindString(1, title)
          // Maps, sets and the Instant are stored as text made by the adapters. mapNotes decodes
          // the same columns with the same adapters, so an encoding change must be made on both
          // sides.
          bindString(2, notesAdapter.frontmatterAdapter.encode(frontmatter))
          bindString(3, rawMarkdown)
          bindString(4, notesAdapter.tagsAdapter.encode(tags))
          bindString(5, notesAdapter.linkedTaskIdsAdapter.encode(linkedTaskIds))
          bindString(6, projectId)
          bindString(7, notesAdapter.updatedAtAdapter.encode(updatedAt))
        }
    // Runs after the statement, so listeners of the notes table, selectAll and selectByPath alike,
    // are told to read again.
    notifyQueries(1563104875) { emit ->
      emit("notes")
    }
    return result
  }

  public fun deleteByPath(path: String): QueryResult<Long> {
    // A path that has no row deletes nothing, yet listeners are still notified.
    val result = driver.execute(-1297766312, """DELETE FROM notes WHERE path = ?""", 1) {
          bindString(0, path)
        }
    notifyQueries(-1297766312) { emit ->
      emit("notes")
    }
    return result
  }

  /**
   * Indexes 0 to 7 follow the SELECT list; every column except projectId at 6 is read with !!, so
   * a NULL in any other column throws.
   */
  private fun <T : Any> mapNotes(cursor: SqlCursor, mapper: (
    String, String, Map<String, String>, String, Set<String>, Set<String>, String?, Instant,
  ) -> T): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    notesAdapter.frontmatterAdapter.decode(cursor.getString(2)!!),
    cursor.getString(3)!!,
    notesAdapter.tagsAdapter.decode(cursor.getString(4)!!),
    notesAdapter.linkedTaskIdsAdapter.decode(cursor.getString(5)!!),
    cursor.getString(6),
    notesAdapter.updatedAtAdapter.decode(cursor.getString(7)!!)
  )

  /**
   * selectAll is made by the library's Query factory from fixed SQL, but a read with a bound path
   * needs this class. It binds path on every execute and listens on the whole notes table, so a
   * write to any note alerts its listeners.
   */
  private inner class SelectByPathQuery<out T : Any>(
    public val path: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("notes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("notes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-617425160,
    "SELECT notes.path, notes.title, notes.frontmatter, notes.rawMarkdown, notes.tags, notes.linkedTaskIds, notes.projectId, notes.updatedAt FROM notes WHERE path = ?", mapper, 1) {
      bindString(0, path)
    }

    override fun toString(): String = "Notes.sq:selectByPath"
  }
}
