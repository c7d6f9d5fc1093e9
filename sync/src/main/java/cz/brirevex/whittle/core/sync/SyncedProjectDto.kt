/*
 * Serializable sync record pairing a project's id and version with a nullable deletion instant and
 * nullable project.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Project
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SyncedProjectDto(
    val id: String,
    val version: Long,
    val deletedAt: Instant?,
    val project: Project?
)
