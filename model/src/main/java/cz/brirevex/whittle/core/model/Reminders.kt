package cz.brirevex.whittle.core.model

import kotlinx.datetime.LocalDateTime

/**
 * The identity of one reminder *instance*: the task id and its local fire time, with no
 * timezone applied.
 */
fun reminderKey(taskId: String, at: LocalDateTime): String = "$taskId@$at"
