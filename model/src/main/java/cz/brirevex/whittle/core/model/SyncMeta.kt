package cz.brirevex.whittle.core.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Sync metadata carried alongside an entity's content: which entity it is, its version,
 * the device that wrote it, and, when non-null, the time it was deleted.
 */
@Serializable
data class SyncMeta(
    val entityId: String,
    val entityType: EntityType,
    val version: Long,
    val deviceId: String,
    val deletedAt: Instant? = null,
)
