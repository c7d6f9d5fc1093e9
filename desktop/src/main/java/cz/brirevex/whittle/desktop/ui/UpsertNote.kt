/*
 * Saves a note by passing it straight to the repository's upsert.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note

internal suspend fun upsertNote(
    noteRepository: cz.brirevex.whittle.core.storage.NoteRepository,
    note: Note,
) {
    noteRepository.upsert(note)
}
