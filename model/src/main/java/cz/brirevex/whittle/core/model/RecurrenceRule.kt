package cz.brirevex.whittle.core.model

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * A repeating-task spec.
 *
 * "Every 2 weeks on Mon/Wed/Fri" serialises as:
 *   RecurrenceRule(interval = 2, unit = WEEK, daysOfWeek = setOf(MONDAY, WEDNESDAY, FRIDAY))
 */
@Serializable
data class RecurrenceRule(
    val interval: Int = 1,
    val unit: RecurrenceUnit,
    val daysOfWeek: Set<DayOfWeek>? = null,
    val endDate: LocalDate? = null,
    val count: Int? = null
)
