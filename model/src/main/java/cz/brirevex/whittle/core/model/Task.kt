/*
 * Holds one task as an immutable serializable value, where only id, title, createdAt and updatedAt
 * have no defaults and must always be given.
 */
package cz.brirevex.whittle.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Properties left at their defaults may be left out when encoding, depending on the format's
 * encodeDefaults setting, and are filled back in on decoding.
 */
@Serializable
data class Task(
    val id: String,
    val title: String,
    val description: String? = null,
    val notePath: String? = null,
    val parentTaskId: String? = null,
    val status: TaskStatus = TaskStatus.TODO,
    val priority: Priority? = null,
    val dueDate: LocalDate? = null,
    val scheduledTime: LocalDateTime? = null,
    val reminderTime: LocalDateTime? = null,
    val recurrence: RecurrenceRule? = null,
    val tags: Set<String> = emptySet(),
    val projectId: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val completedAt: Instant? = null,
)
