/*
 * Holds one task row with typed fields, plus the set of column adapters that map its non-text
 * fields to and from String columns. Ids and text fields need no adapter, while status, priority,
 * dates, times, recurrence, tags and timestamps each pass through their own.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.ColumnAdapter
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.TaskStatus
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

data class Tasks(
  val id: String,
  val title: String,
  val description: String?,
  val notePath: String?,
  val parentTaskId: String?,
  val status: TaskStatus,
  val priority: Priority?,
  val dueDate: LocalDate?,
  val scheduledTime: LocalDateTime?,
  val reminderTime: LocalDateTime?,
  val recurrence: RecurrenceRule?,
  val tags: Set<String>,
  val projectId: String?,
  val createdAt: Instant,
  val updatedAt: Instant,
  val completedAt: Instant?
) {
  /**
   * SQLDelight adapters convert only non-null values, so nullable fields such as priority or
   * completedAt keep null as is; scheduled and reminder times take separate adapters although they
   * share a type.
   */
  class Adapter(
    val statusAdapter: ColumnAdapter<TaskStatus, String>,
    val priorityAdapter: ColumnAdapter<Priority, String>,
    val dueDateAdapter: ColumnAdapter<LocalDate, String>,
    val scheduledTimeAdapter: ColumnAdapter<LocalDateTime, String>,
    val reminderTimeAdapter: ColumnAdapter<LocalDateTime, String>,
    val recurrenceAdapter: ColumnAdapter<RecurrenceRule, String>,
    val tagsAdapter: ColumnAdapter<Set<String>, String>,
    val createdAtAdapter: ColumnAdapter<Instant, String>,
    val updatedAtAdapter: ColumnAdapter<Instant, String>,
    val completedAtAdapter: ColumnAdapter<Instant, String>
  )
}
