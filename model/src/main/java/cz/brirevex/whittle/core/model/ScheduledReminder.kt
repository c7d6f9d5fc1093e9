package cz.brirevex.whittle.core.model

import kotlin.time.Instant

/** A [Reminder] paired with the instant it fires (snooze time, or [Reminder.at] in its zone). */
data class ScheduledReminder(val reminder: Reminder, val fireAt: Instant)
