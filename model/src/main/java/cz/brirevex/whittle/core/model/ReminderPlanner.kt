package cz.brirevex.whittle.core.model

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Pure decision engine for reminders. It owns *no* I/O and no clock: time comes in as an
 * [Instant] from the caller, and persistence is the caller's concern (see [ReminderState]).
 *
 * The lifecycle it encodes:
 *
 * 1. [activeReminders] — the projection: every task that carries a fire time and is not
 *    `DONE`/`CANCELLED`, as a [Reminder].
 * 2. [plan] — split those into a fireable set and an upcoming set at `now`, honouring
 *    per-instance snooze and skipping delivered keys.
 */
object ReminderPlanner {

    /**
     * Default missed-fire grace: a reminder whose fire time (or snooze wake) passed longer
     * ago than this is dropped instead of fired as stale. Callers may pass another window.
     */
    val DEFAULT_MISSED_GRACE: Duration = 24.hours

    /**
     * Every live reminder, independent of "now".
     * Excludes `DONE` / `CANCELLED` tasks and any task without a fire time.
     */
    fun activeReminders(tasks: List<Task>): List<Reminder> = tasks.mapNotNull { task ->
        val at = task.reminderTime ?: return@mapNotNull null
        if (task.status == TaskStatus.DONE || task.status == TaskStatus.CANCELLED) return@mapNotNull null
        Reminder(taskId = task.id, title = task.title, at = at)
    }

    /**
     * Partition the live reminders into what to fire *now* and what is still scheduled ahead.
     *
     * - **Delivered → neither.** A reminder whose key is in [ReminderState.delivered] is skipped.
     * - **To fire now** — the fire time (snoozed-until if snoozed, else [Reminder.at] interpreted
     *   in [timeZone]) is `<= now` but no more than [missedGrace] in the past. Ordered oldest
     *   first.
     * - **Coming up** — still in the future; soonest first.
     * - **Too stale → dropped (neither list).** Fired more than [missedGrace] ago: it simply
     *   falls out of the plan.
     *
     * Deterministic given `now` and `state`.
     */
    fun plan(
        tasks: List<Task>,
        state: ReminderState,
        now: Instant,
        timeZone: TimeZone,
        missedGrace: Duration = DEFAULT_MISSED_GRACE,
    ): ReminderPlan {
        val due = mutableListOf<ScheduledReminder>()
        val upcoming = mutableListOf<ScheduledReminder>()
        for (reminder in activeReminders(tasks)) {
            val key = reminder.key
            // Checked before the snooze lookup, so a delivered key stays out even if a snooze
            // entry for it remains.
            if (key in state.delivered) continue                 // forgotten this instance
            // A snooze replaces the task's own time. Keys embed the local fire time, so editing
            // reminderTime yields a new key and leaves old snooze and delivered entries unmatched.
            val fireAt = state.snoozedUntil[key] ?: reminder.at.toInstant(timeZone)
            when {
                // A fire time equal to now is not upcoming; it falls through to due.
                fireAt > now -> upcoming += ScheduledReminder(reminder, fireAt)
                // The bound is inclusive: with 24h grace, a reminder exactly 24h overdue is still
                // due, and one minute later it is dropped.
                now - fireAt <= missedGrace -> due += ScheduledReminder(reminder, fireAt)
                // else: missed beyond the grace — too stale to surface; silently dropped
            }
        }
        // sortedBy is stable, so equal fire times keep the task list order.
        return ReminderPlan(
            due = due.sortedBy { it.fireAt },
            upcoming = upcoming.sortedBy { it.fireAt },
        )
    }

    /**
     * Whether a reminder fired under [key] is still the live prompt for its task — i.e. the task
     * exists, still carries a reminder, hasn't been completed/cancelled, and its reminder
     * instance still keys to [key].
     */
    fun isStillActive(task: Task?, key: String): Boolean {
        if (task == null) return false
        val at = task.reminderTime ?: return false
        if (task.status == TaskStatus.DONE || task.status == TaskStatus.CANCELLED) return false
        // A rescheduled reminder gets a new key, so a prompt fired under the old time reports
        // inactive.
        return reminderKey(task.id, at) == key
    }
}
