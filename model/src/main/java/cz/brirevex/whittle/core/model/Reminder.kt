/*
 * One reminder for a task, set at a local date-time.
 */
package cz.brirevex.whittle.core.model

import kotlinx.datetime.LocalDateTime

data class Reminder(
    val taskId: String,
    val title: String,
    val at: LocalDateTime
) {
    /**
     * Getter, so recomputed from taskId and at on every read.
     */
    val key: String get() = reminderKey(taskId, at)
}
