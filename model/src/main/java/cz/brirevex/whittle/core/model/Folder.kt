package cz.brirevex.whittle.core.model

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A folder tracked as its own entity.
 *
 * [path] is the folder's path as it stands right now. [updatedAt] says when the row changed.
 */
@Serializable
data class Folder(
    val path: String,
    val updatedAt: Instant,
)
