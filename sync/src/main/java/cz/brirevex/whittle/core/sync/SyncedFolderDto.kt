package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Folder
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Sync record for a [Folder] stored at [path].
 *
 * @property path The path of the folder.
 * @property version The version of this record.
 * @property deletedAt When the folder was deleted, or null if it was not.
 * @property folder The folder itself, if present.
 */
@Serializable
data class SyncedFolderDto(
    val path: String,
    val version: Long,
    val deletedAt: Instant?,
    val folder: Folder?,
)
