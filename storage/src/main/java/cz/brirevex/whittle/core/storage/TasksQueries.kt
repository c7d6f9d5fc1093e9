/*
 * Maps the tasks table to and from Kotlin values with three kinds of read (all rows, children of
 * one parent, one row by id) and two writes (insert-or-replace and delete by id). Every column is
 * stored as text. The Tasks.Adapter passed in converts status, priority, dates, times, recurrence,
 * tags and timestamps between their model types and strings in both directions. Each read returns
 * a Query whose cursor lambda reads sixteen columns in a fixed order and hands them to a caller's
 * mapper, or to the Tasks constructor in the short overloads. Both writes emit "tasks" after
 * running, so every read registered on that table is told to reload.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.TaskStatus
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Transaction handling comes from TransacterImpl. tasksAdapter is shared by every read and write,
 * so any change to an encoder must still be readable by the matching decoder for rows already
 * stored.
 */
public class TasksQueries(
  driver: SqlDriver,
  private val tasksAdapter: Tasks.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor columns 0 to 15 follow the order of the SELECT list. The non-null columns (id, title,
   * status, tags, createdAt, updatedAt) are read with !! and decoded directly. Nullable columns
   * skip their adapter and pass null when the cell is empty. The query listens on the tasks table,
   * so it re-runs after either write in this class.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    description: String?,
    notePath: String?,
    parentTaskId: String?,
    status: TaskStatus,
    priority: Priority?,
    dueDate: LocalDate?,
    scheduledTime: LocalDateTime?,
    reminderTime: LocalDateTime?,
    recurrence: RecurrenceRule?,
    tags: Set<String>,
    projectId: String?,
    createdAt: Instant,
    updatedAt: Instant,
    completedAt: Instant?,
  ) -> T): Query<T> = Query(-900_291_803, arrayOf("tasks"), driver, "Tasks.sq", "selectAll",
      """
      |SELECT tasks.id, tasks.title, tasks.description, tasks.notePath, tasks.parentTaskId, tasks.status, tasks.priority, tasks.dueDate, tasks.scheduledTime, tasks.reminderTime, tasks.recurrence, tasks.tags, tasks.projectId, tasks.createdAt, tasks.updatedAt, tasks.completedAt FROM tasks
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      tasksAdapter.statusAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { tasksAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)?.let { tasksAdapter.dueDateAdapter.decode(it) },
      cursor.getString(8)?.let { tasksAdapter.scheduledTimeAdapter.decode(it) },
      cursor.getString(9)?.let { tasksAdapter.reminderTimeAdapter.decode(it) },
      cursor.getString(10)?.let { tasksAdapter.recurrenceAdapter.decode(it) },
      tasksAdapter.tagsAdapter.decode(cursor.getString(11)!!),
      cursor.getString(12),
      tasksAdapter.createdAtAdapter.decode(cursor.getString(13)!!),
      tasksAdapter.updatedAtAdapter.decode(cursor.getString(14)!!),
      cursor.getString(15)?.let { tasksAdapter.completedAtAdapter.decode(it) }
    )
  }

  /**
   * Passing the Tasks constructor as the mapper yields one Tasks per row, with its fields in the
   * same sixteen-argument order.
   */
  public fun selectAll(): Query<Tasks> = selectAll(::Tasks)

  /**
   * Column decoding is identical to selectAll; only the row filter differs, and
   * SelectByParentQuery picks it based on whether parentTaskId is null.
   */
  public fun <T : Any> selectByParent(parentTaskId: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    notePath: String?,
    parentTaskId: String?,
    status: TaskStatus,
    priority: Priority?,
    dueDate: LocalDate?,
    scheduledTime: LocalDateTime?,
    reminderTime: LocalDateTime?,
    recurrence: RecurrenceRule?,
    tags: Set<String>,
    projectId: String?,
    createdAt: Instant,
    updatedAt: Instant,
    completedAt: Instant?,
  ) -> T): Query<T> = SelectByParentQuery(parentTaskId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      tasksAdapter.statusAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { tasksAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)?.let { tasksAdapter.dueDateAdapter.decode(it) },
      cursor.getString(8)?.let { tasksAdapter.scheduledTimeAdapter.decode(it) },
      cursor.getString(9)?.let { tasksAdapter.reminderTimeAdapter.decode(it) },
      cursor.getString(10)?.let { tasksAdapter.recurrenceAdapter.decode(it) },
      tasksAdapter.tagsAdapter.decode(cursor.getString(11)!!),
      cursor.getString(12),
      tasksAdapter.createdAtAdapter.decode(cursor.getString(13)!!),
      tasksAdapter.updatedAtAdapter.decode(cursor.getString(14)!!),
      cursor.getString(15)?.let { tasksAdapter.completedAtAdapter.decode(it) }
    )
  }

  public fun selectByParent(parentTaskId: String?): Query<Tasks> = selectByParent(parentTaskId, ::Tasks)

  /**
   * Matches at most the rows whose id equals the argument, and decodes them column for column like
   * selectAll.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    title: String,
    description: String?,
    notePath: String?,
    parentTaskId: String?,
    status: TaskStatus,
    priority: Priority?,
    dueDate: LocalDate?,
    scheduledTime: LocalDateTime?,
    reminderTime: LocalDateTime?,
    recurrence: RecurrenceRule?,
    tags: Set<String>,
    projectId: String?,
    createdAt: Instant,
    updatedAt: Instant,
    completedAt: Instant?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      tasksAdapter.statusAdapter.decode(cursor.getString(5)!!),
      cursor.getString(6)?.let { tasksAdapter.priorityAdapter.decode(it) },
      cursor.getString(7)?.let { tasksAdapter.dueDateAdapter.decode(it) },
      cursor.getString(8)?.let { tasksAdapter.scheduledTimeAdapter.decode(it) },
      cursor.getString(9)?.let { tasksAdapter.reminderTimeAdapter.decode(it) },
      cursor.getString(10)?.let { tasksAdapter.recurrenceAdapter.decode(it) },
      tasksAdapter.tagsAdapter.decode(cursor.getString(11)!!),
      cursor.getString(12),
      tasksAdapter.createdAtAdapter.decode(cursor.getString(13)!!),
      tasksAdapter.updatedAtAdapter.decode(cursor.getString(14)!!),
      cursor.getString(15)?.let { tasksAdapter.completedAtAdapter.decode(it) }
    )
  }

  public fun selectById(id: String): Query<Tasks> = selectById(id, ::Tasks)

  /**
   * All sixteen values are bound as text parameters in column order. A nullable typed value goes
   * through its adapter only when present, so a null priority, date, time, recurrence or
   * completedAt is stored as SQL NULL.
   */
  public fun insertOrReplace(
    id: String,
    title: String,
    description: String?,
    notePath: String?,
    parentTaskId: String?,
    status: TaskStatus,
    priority: Priority?,
    dueDate: LocalDate?,
    scheduledTime: LocalDateTime?,
    reminderTime: LocalDateTime?,
    recurrence: RecurrenceRule?,
    tags: Set<String>,
    projectId: String?,
    createdAt: Instant,
    updatedAt: Instant,
    completedAt: Instant?,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, if the new row conflicts with an existing one on a unique
    // constraint, SQLite deletes the old row and inserts this one. A caller can therefore save an
    // edited task by reusing its id. The same identifier is passed to notifyQueries below.
    val result = driver.execute(-93_981_512, """
        |INSERT OR REPLACE INTO tasks (id, title, description, notePath, parentTaskId, status, priority, dueDate, scheduledTime, reminderTime, recurrence, tags, projectId, createdAt, updatedAt, completedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          // Indexes are zero-based and must match the placeholder order: id binds at 0, status at
          // 5, tags at 11 and completedAt at 15, which gives the 16 declared parameters.
          var parameterIndex = 0
          bindString(parameterIndex, id)
          parameterIndex++
          bindString(parameterIndex, title)
          parameterIndex++
          bindString(parameterIndex, description)
          parameterIndex++
          bindString(parameterIndex, notePath)
          parameterIndex++
          bindString(parameterIndex, parentTaskId)
          parameterIndex++
          bindString(parameterIndex, tasksAdapter.statusAdapter.encode(status))
          parameterIndex++
          bindString(parameterIndex, priority?.let { tasksAdapter.priorityAdapter.encode(it) })
          parameterIndex++
          bindString(parameterIndex, dueDate?.let { tasksAdapter.dueDateAdapter.encode(it) })
          parameterIndex++
          bindString(parameterIndex, scheduledTime?.let { tasksAdapter.scheduledTimeAdapter.encode(it) })
          parameterIndex++
          bindString(parameterIndex, reminderTime?.let { tasksAdapter.reminderTimeAdapter.encode(it) })
          parameterIndex++
          bindString(parameterIndex, recurrence?.let { tasksAdapter.recurrenceAdapter.encode(it) })
          parameterIndex++
          bindString(parameterIndex, tasksAdapter.tagsAdapter.encode(tags))
          parameterIndex++
          bindString(parameterIndex, projectId)
          parameterIndex++
          bindString(parameterIndex, tasksAdapter.createdAtAdapter.encode(createdAt))
          parameterIndex++
          bindString(parameterIndex, tasksAdapter.updatedAtAdapter.encode(updatedAt))
          parameterIndex++
          bindString(parameterIndex, completedAt?.let { tasksAdapter.completedAtAdapter.encode(it) })
        }
    // Runs after the statement, so listeners on tasks, including every read query here, reload
    // data that already contains the change.
    notifyQueries(-93_981_512) { emit ->
      emit("tasks")
    }
    return result
  }

  /**
   * An id with no matching row deletes nothing, but listeners on tasks are still notified.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    // The result carries the driver's count of affected rows, so a caller can tell whether the id
    // existed.
    val result = driver.execute(1_281_344_509, """DELETE FROM tasks WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex, id)
        }
    notifyQueries(1_281_344_509) { emit ->
      emit("tasks")
    }
    return result
  }

  /**
   * Keeps parentTaskId so the SQL can be rebuilt on each execution, and registers its listeners on
   * the tasks table, which both writes notify.
   */
  private inner class SelectByParentQuery<out T : Any>(
    public val parentTaskId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tasks", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or a removed listener would stay registered.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("tasks", listener = listener)
    }

    /**
     * SQL never matches NULL with =, so a null parentTaskId produces WHERE parentTaskId IS NULL,
     * which selects tasks with no parent. A value such as "a" produces WHERE parentTaskId = 'a'.
     * Because the SQL text varies, null is passed instead of a fixed identifier, since one
     * identifier would otherwise stand for two different statements.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT tasks.id, tasks.title, tasks.description, tasks.notePath, tasks.parentTaskId, tasks.status, tasks.priority, tasks.dueDate, tasks.scheduledTime, tasks.reminderTime, tasks.recurrence, tasks.tags, tasks.projectId, tasks.createdAt, tasks.updatedAt, tasks.completedAt FROM tasks WHERE parentTaskId ${ if (parentTaskId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      // A null is bound as SQL NULL, which pairs with the IS form chosen above.
      bindString(parameterIndex, parentTaskId)
    }

    override fun toString(): String = "Tasks.sq:selectByParent"
  }

  /**
   * Uses the same listener wiring as SelectByParentQuery, but its SQL never changes, so it passes
   * a constant identifier to executeQuery.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("tasks", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("tasks", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_139_200_818, """
    |SELECT tasks.id, tasks.title, tasks.description, tasks.notePath, tasks.parentTaskId, tasks.status, tasks.priority, tasks.dueDate, tasks.scheduledTime, tasks.reminderTime, tasks.recurrence, tasks.tags, tasks.projectId, tasks.createdAt, tasks.updatedAt, tasks.completedAt FROM tasks WHERE id = ?
    """.trimMargin(), mapper, 1) {
      // The single placeholder takes the id as text; an unknown id leaves the cursor empty, so the
      // query yields no row.
      var parameterIndex = 0
      bindString(parameterIndex, id)
    }

    override fun toString(): String = "Tasks.sq:selectById"
  }
}
