package cz.brirevex.whittle.core.model

import kotlin.time.Instant

/**
 * What we remember about reminder firings. The planner only reads it.
 */
data class ReminderState(
    /**
     * Instance [reminderKey]s already delivered or dismissed. [ReminderPlanner.plan] excludes a
     * delivered key from both the due set *and* the upcoming set.
     */
    val delivered: Set<String> = emptySet(),
    /** Instance [reminderKey] → the instant to re-fire at, for snoozed reminders. */
    val snoozedUntil: Map<String, Instant> = emptyMap(),
)
