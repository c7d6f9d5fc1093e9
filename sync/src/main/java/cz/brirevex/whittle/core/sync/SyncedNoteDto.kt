package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Note
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Sync record for a [Note] stored at [path].
 *
 * @property path The path of the note.
 * @property version The version of this record.
 * @property deletedAt When the note was deleted, or null if it was not.
 * @property note The note itself, if present.
 * @property conflictOf Optional; null when not set.
 */
@Serializable
data class SyncedNoteDto(
    val path: String,
    val version: Long,
    val deletedAt: Instant?,
    val note: Note?,
    val conflictOf: String? = null,
)
