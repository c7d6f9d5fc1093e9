package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * How a task list is sorted for display.
 *
 * Open tasks: dated ones first in chronological order, undated after, ties broken by priority
 * (High, Medium, none, Low) then by creation order. Done tasks read most-recently-completed first.
 */
val openTaskOrder: Comparator<Task> =
    compareBy<Task, LocalDate?>(nullsLast(naturalOrder<LocalDate>())) { it.dueDate }
        .thenBy { rank(it.priority) }
        .thenBy { it.createdAt }

/** Most-recently-completed first. */
val doneTaskOrder: Comparator<Task> = compareByDescending<Task> { it.doneAt() }

/**
 * The moment a task was completed — the recorded [Task.completedAt], or its last update when no
 * completion time is recorded.
 */
fun Task.doneAt(): Instant = completedAt ?: updatedAt

/** [doneAt] in the system default time zone, for display. */
fun Task.doneAtLocal(): LocalDateTime = doneAt().toLocalDateTime(TimeZone.currentSystemDefault())

/**
 * Only DONE counts as done; every other status is treated as open, both by the partition in
 * orderSubtasks and by the no-op check in withDone.
 */
val Task.isDone: Boolean get() = status == TaskStatus.DONE

/**
 * Returns a copy with mark-done state [done] applied, or the task unchanged if it already is.
 *  - done → `status = DONE`, `updatedAt = now`, and stamps [Task.completedAt] = `now`.
 *  - undone → `status = TODO`, `updatedAt = now`, and clears `completedAt`.
 * `createdAt` is never touched.
 */
fun Task.withDone(done: Boolean, now: Instant): Task =
    if (isDone == done) this
    else copy(
        status = if (done) TaskStatus.DONE else TaskStatus.TODO,
        updatedAt = now,
        completedAt = if (done) now else null,
    )

/**
 * Only the relative order matters. Null ranks between MEDIUM and LOW, so unprioritised tasks sort
 * above Low ones. The exhaustive when means a new Priority constant will not compile until it is
 * ranked here.
 */
private fun rank(priority: Priority?): Int = when (priority) {
    Priority.HIGH -> 0
    Priority.MEDIUM -> 1
    null -> 2
    Priority.LOW -> 3
}

/**
 * A task's subtasks in display order: open ones first (by [openTaskOrder]), done last (by
 * [doneTaskOrder] — most-recently-completed first).
 */
fun orderSubtasks(subtasks: List<Task>): List<Task> =
    subtasks.partition { it.isDone }.let { (done, open) -> open.sortedWith(openTaskOrder) + done.sortedWith(doneTaskOrder) }
