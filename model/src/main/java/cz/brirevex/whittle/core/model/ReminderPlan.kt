/*
 * Pairs a list of due scheduled reminders with a list of upcoming ones.
 */
package cz.brirevex.whittle.core.model

data class ReminderPlan(
    val due: List<ScheduledReminder>,
    val upcoming: List<ScheduledReminder>
)
