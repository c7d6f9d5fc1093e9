/*
 * Resolves backlinks for the open note into produced state, looking up linking paths by the note's
 * title.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.ProduceStateScope
import cz.brirevex.whittle.core.model.Note

/**
 * Loads and resolves the backlinks for [openNote] into [ProduceStateScope] state.
 */
internal class BacklinksProducer(
    private val findBacklinks: suspend (String) -> List<String>,
    private val openNote: Note,
    private val notes: List<Note>,
) {
    suspend fun ProduceStateScope<List<Note>>.collectBacklinks() {
        val paths = findBacklinks(openNote.title)
        // Unmatched paths are dropped, and the first note with a given path wins.
        value = paths.mapNotNull { link -> notes.firstOrNull { it.path == link } }
    }
}
