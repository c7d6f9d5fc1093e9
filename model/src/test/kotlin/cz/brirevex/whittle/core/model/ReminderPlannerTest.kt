package cz.brirevex.whittle.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone

class ReminderPlannerTest {
    private val created = Instant.parse("2026-01-01T00:00:00Z")
    private fun task(id: String, at: LocalDateTime?, status: TaskStatus = TaskStatus.TODO) =
        Task(id = id, title = id, reminderTime = at, status = status, createdAt = created, updatedAt = created)

    @Test
    fun planSplitsDueUpcomingAndDropsStaleDeliveredAndDone() {
        val utc = TimeZone.UTC
        val now = Instant.parse("2026-03-10T12:00:00Z")
        val tasks = listOf(
            task("due", LocalDateTime(2026, 3, 10, 11, 0)),
            task("exactlyGrace", LocalDateTime(2026, 3, 9, 12, 0)),
            task("stale", LocalDateTime(2026, 3, 9, 11, 59)),
            task("later", LocalDateTime(2026, 3, 10, 13, 0)),
            task("done", LocalDateTime(2026, 3, 10, 11, 0), TaskStatus.DONE),
            task("delivered", LocalDateTime(2026, 3, 10, 11, 30)),
            task("snoozed", LocalDateTime(2026, 3, 10, 10, 0)),
            task("none", null),
        )
        val state = ReminderState(
            delivered = setOf(reminderKey("delivered", LocalDateTime(2026, 3, 10, 11, 30))),
            snoozedUntil = mapOf(reminderKey("snoozed", LocalDateTime(2026, 3, 10, 10, 0)) to now + 1.hours),
        )
        val plan = ReminderPlanner.plan(tasks, state, now, utc)
        // At 12:00 on 10 March, due holds 11:00 that day and 12:00 the day before, oldest first.
        // 11:59 the day before lies one minute past the 24 hours that exactlyGrace sits on and is
        // dropped, as are the DONE task, the task whose key is delivered and the task with no
        // time.
        assertEquals(listOf("exactlyGrace", "due"), plan.due.map { it.reminder.taskId })
        // The snoozed 10:00 reminder is already past, yet it is upcoming because its snooze runs
        // until 13:00.
        assertEquals(listOf("later", "snoozed"), plan.upcoming.map { it.reminder.taskId })
    }

    @Test
    fun aRescheduledReminderIsNoLongerActiveUnderItsOldKey() {
        val at = LocalDateTime(2026, 3, 10, 11, 0)
        val t = task("t", at)
        assertTrue(ReminderPlanner.isStillActive(t, reminderKey("t", at)))
        // The key includes the reminder time, so moving the task to 12:00 retires a key made for
        // 11:00; CANCELLED ends it as well.
        assertFalse(ReminderPlanner.isStillActive(t.copy(reminderTime = LocalDateTime(2026, 3, 10, 12, 0)), reminderKey("t", at)))
        assertFalse(ReminderPlanner.isStillActive(t.copy(status = TaskStatus.CANCELLED), reminderKey("t", at)))
    }
}
