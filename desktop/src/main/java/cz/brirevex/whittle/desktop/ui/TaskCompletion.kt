/*
 * Works out which task rows to store when tasks are checked or unchecked, one at a time or as a
 * whole subtree. computeToggle and computeSetSubtree find the tasks. subtreeIds walks the parent
 * links breadth-first. completionRows applies withDone and, when a recurring task is completed,
 * asks nextOccurrence for a fresh copy dated by nextDate. Nothing is written here: callers get the
 * changed and new rows and store them.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.RecurrenceUnit
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.ui.isDone
import cz.brirevex.whittle.ui.withDone
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The rows to write when task [id] is checked or unchecked: the task with its done state flipped,
 * plus the next occurrence when a recurring task is completed. Empty when [id] is unknown.
 */
internal fun computeToggle(tasks: List<Task>, id: String, now: Instant = Clock.System.now()): List<Task> {
    // A missing id yields no rows, so the caller writes nothing.
    val task = tasks.firstOrNull { it.id == id } ?: return emptyList()
    return completionRows(task, !task.isDone, now)
}

/**
 * The rows to write when task [id] and all its subtasks (at any depth) are set to done
 * ([done] true) or open. Tasks already in that state are left out.
 */
internal fun computeSetSubtree(tasks: List<Task>, id: String, done: Boolean, now: Instant = Clock.System.now()): List<Task> {
    // Lookup for the walked ids; with duplicate ids the last task in the list wins, as associateBy
    // keeps the last one.
    val byId = tasks.associateBy { it.id }
    // An unknown id walks to itself only, which maps to no task.
    return subtreeIds(tasks, id).mapNotNull(byId::get)
        .filter { it.isDone != done }.flatMap { completionRows(it, done, now) }
}

/** [id] and the ids of all its subtasks, at any depth. */
internal fun subtreeIds(tasks: List<Task>, id: String): List<String> {
    // Children per parent id, built once so each step of the walk is one map lookup.
    val children = tasks.groupBy { it.parentTaskId }
    val out = mutableListOf<String>()
    val queue = ArrayDeque(listOf(id))
    // Breadth-first, so the result lists [id] first, then its children, then grandchildren.
    // Example: A with children B and C, and B with child D, gives A, B, C, D.
    while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        // A parent cycle in bad data must not loop forever.
        if (next in out) continue
        out += next
        children[next].orEmpty().forEach { queue.addLast(it.id) }
    }
    return out
}

/**
 * [task] with done state [done]; completing a recurring task also yields its next occurrence,
 * which takes the rule over, so the completed one no longer recurs.
 */
private fun completionRows(task: Task, done: Boolean, now: Instant): List<Task> {
    val updated = task.withDone(done, now)
    val rule = task.recurrence
    // A next occurrence is made only for a completion that changed the task and carries a rule.
    // Unchecking, a withDone result equal to the input, or a task without a rule gives the single
    // updated row.
    if (!done || updated == task || rule == null) return listOf(updated)
    val next = nextOccurrence(task, rule, now) ?: return listOf(updated)
    // The completed row loses its rule, so completing it again later cannot create a second next
    // occurrence.
    return listOf(updated.copy(recurrence = null), next)
}

/** The open copy of [task] due on the rule's next date, or null when the rule has run out. */
@OptIn(ExperimentalUuidApi::class)
private fun nextOccurrence(task: Task, rule: RecurrenceRule, now: Instant): Task? {
    // The count includes the occurrence being completed, so a count of 1 leaves none.
    val remaining = rule.count?.let { it - 1 }
    // Example: count 3 leaves 2, which the new copy carries; count 1 leaves 0 and ends the series;
    // a null count never runs out.
    if (remaining != null && remaining < 1) return null
    // An undated task repeats from the day it is completed.
    val from = task.dueDate ?: now.toLocalDateTime(TimeZone.currentSystemDefault()).date
    val due = nextDate(from, rule)
    // The end date is inclusive: a next date equal to endDate is still created.
    if (rule.endDate?.let { due > it } == true) return null
    // Scheduled and reminder times move by as many days as the due date.
    val shift = from.daysUntil(due)
    return task.copy(
        id = Uuid.random().toString(),
        status = TaskStatus.TODO,
        dueDate = due,
        scheduledTime = task.scheduledTime?.shiftedBy(shift),
        reminderTime = task.reminderTime?.shiftedBy(shift),
        recurrence = rule.copy(count = remaining),
        createdAt = now,
        updatedAt = now,
        completedAt = null,
    )
}

/**
 * Moves only the date; the time of day stays as it was.
 */
private fun LocalDateTime.shiftedBy(days: Int): LocalDateTime = LocalDateTime(date.plus(days, DateTimeUnit.DAY), time)

/**
 * The next date after [from]: every `interval` days, months or years; weekly rules with days of
 * the week take the next listed day of this week, else the first listed day `interval` weeks on.
 */
private fun nextDate(from: LocalDate, rule: RecurrenceRule): LocalDate {
    // An interval below 1 counts as 1, so the next date always lies after [from].
    val step = rule.interval.coerceAtLeast(1)
    return when (rule.unit) {
        RecurrenceUnit.DAY -> from.plus(step, DateTimeUnit.DAY)
        RecurrenceUnit.MONTH -> from.plus(step, DateTimeUnit.MONTH)
        RecurrenceUnit.YEAR -> from.plus(step, DateTimeUnit.YEAR)
        RecurrenceUnit.WEEK -> {
            val days = rule.daysOfWeek.orEmpty()
            if (days.isEmpty()) return from.plus(step, DateTimeUnit.WEEK)
            // isoDayNumber runs from 1 for Monday to 7 for Sunday, so this counts the days after
            // [from] up to Sunday; on a Sunday it is 0 and the search goes straight to a later
            // week. Example: from a Wednesday with Monday and Friday listed gives Friday; with
            // Monday only it gives Monday of this week plus one week; with interval 2, one week
            // later still.
            val daysLeftInWeek = 7 - from.dayOfWeek.isoDayNumber
            (1..daysLeftInWeek).map { from.plus(it, DateTimeUnit.DAY) }.firstOrNull { it.dayOfWeek in days }
                ?: from.minus(from.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY).plus(step, DateTimeUnit.WEEK)
                    .let { monday -> (0..6).map { monday.plus(it, DateTimeUnit.DAY) }.first { it.dayOfWeek in days } }
        }
    }
}
