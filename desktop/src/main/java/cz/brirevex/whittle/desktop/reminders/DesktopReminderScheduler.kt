package cz.brirevex.whittle.desktop.reminders

import cz.brirevex.whittle.core.model.Reminder
import cz.brirevex.whittle.core.model.ReminderPlanner
import cz.brirevex.whittle.core.storage.ReminderStateStore
import cz.brirevex.whittle.core.storage.TaskRepository
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.datetime.TimeZone

/**
 * Re-runs the reminder planner whenever the tasks change: posts whatever came due via [notify],
 * records it through the [ReminderStateStore] so it is not posted again, and sleeps until the
 * next reminder is due.
 */
class DesktopReminderScheduler(
    private val taskRepository: TaskRepository,
    private val stateStore: ReminderStateStore,
    private val notify: suspend (Reminder) -> Unit,
    private val clock: Clock = Clock.System,
) {
    /** Runs until cancelled — collects tasks, replans on every change, and sleeps in between. */
    suspend fun run() = taskRepository.observeAll().collectLatest { tasks ->
        while (true) {
            // One instant feeds both the plan and the sleep, so the wait is measured from when
            // this plan was made.
            val now = clock.now()
            val plan = ReminderPlanner.plan(
                tasks,
                stateStore.state(),
                now,
                TimeZone.currentSystemDefault(),
            )
            // Fired in plan order.
            for (due in plan.due) {
                notify(due.reminder)
                // Marked only after notify returns, so a reminder whose notify throws is never
                // recorded as delivered.
                stateStore.markDelivered(due.reminder.key)
            }
            val nextFireAt = plan.upcoming.firstOrNull()?.fireAt
            val sleepFor = if (nextFireAt != null) nextFireAt - now else MAX_SLEEP
            // A past-due fire time gives a negative wait; the one-second floor stops a tight loop.
            // Example: a reminder 90 s away sleeps 60 s, then replans.
            delay(sleepFor.coerceIn(1.seconds, MAX_SLEEP))
        }
    }

    private companion object {
        /** Cap on how long one pass sleeps before looking again, even with nothing imminent. */
        val MAX_SLEEP = 1.minutes
    }
}
