/*
 * Serializable request to delete the note at a path, with an optional base version.
 */
package cz.brirevex.whittle.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class NoteDeleteItem(val path: String, val baseVersion: Long?)
