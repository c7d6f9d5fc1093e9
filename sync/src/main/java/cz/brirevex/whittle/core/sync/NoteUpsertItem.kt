/*
 * Serializable request to upsert a whole note, with an optional base version.
 */
package cz.brirevex.whittle.core.sync

import cz.brirevex.whittle.core.model.Note
import kotlinx.serialization.Serializable

@Serializable
data class NoteUpsertItem(val note: Note, val baseVersion: Long?)
