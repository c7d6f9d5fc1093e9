/*
 * Tests orderSubtasks, withDone and subtaskProgress on tasks built by t. The helper sets DONE and
 * a completion time only when done is given.
 */
package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant

class TaskOrderingTest {
    private fun t(id: String, due: LocalDate? = null, p: Priority? = null, created: Long = 0, done: Long? = null) = Task(
        id = id, title = id, dueDate = due, priority = p,
        status = if (done != null) TaskStatus.DONE else TaskStatus.TODO,
        createdAt = Instant.fromEpochSeconds(created), updatedAt = Instant.fromEpochSeconds(created),
        completedAt = done?.let { Instant.fromEpochSeconds(it) },
    )

    @Test
    fun openByDueThenPriorityThenAgeDoneNewestLast() {
        val d1 = LocalDate(2026, 1, 1)
        val tasks = listOf(
            t("undated"), t("low", d1, Priority.LOW), t("none", d1, created = 2), t("older", d1, created = 1),
            t("high", d1, Priority.HIGH), t("early", LocalDate(2025, 12, 1), Priority.LOW),
            t("doneOld", done = 5), t("doneNew", done = 9),
        )
        // Open tasks come first: dated before undated, then earlier date first, then HIGH before
        // no priority before LOW, then older creation first. Done tasks follow, with the most
        // recently completed first.
        assertEquals(
            listOf("early", "high", "older", "none", "low", "undated", "doneNew", "doneOld"),
            orderSubtasks(tasks).map { it.id },
        )
    }

    @Test
    fun doneStampsAndClearsCompletion() {
        val now = Instant.fromEpochSeconds(100)
        val done = t("a").withDone(true, now)
        assertEquals(TaskStatus.DONE to now, done.status to done.completedAt)
        val reopened = done.withDone(false, Instant.fromEpochSeconds(200))
        assertEquals(TaskStatus.TODO, reopened.status)
        assertNull(reopened.completedAt)
        // Marking an already done task done again returns it unchanged, keeping the first
        // completion time.
        assertEquals(done, done.withDone(true, Instant.fromEpochSeconds(300)))

        val parent = t("p")
        val kids = listOf(t("k1").copy(parentTaskId = "p"), t("k2", done = 1).copy(parentTaskId = "p"), t("g").copy(parentTaskId = "k1"))
        // Only direct children count: g belongs to k1, not p, so one of two is done.
        assertEquals(1 to 2, subtaskProgress(parent, kids))
    }
}
