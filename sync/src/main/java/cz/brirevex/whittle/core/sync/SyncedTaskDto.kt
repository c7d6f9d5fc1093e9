/*
 * Serializable sync record for one task: its id, a version number, a nullable deletion instant and
 * nullable task.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Task
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SyncedTaskDto(
    val id: String,
    val version: Long,
    val deletedAt: Instant?,
    val task: Task?
)
