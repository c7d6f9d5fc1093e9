/*
 * Replaces a stored note with its renamed version, removing the entry under the old path.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.NoteRepository

internal suspend fun replaceNote(repository: NoteRepository, renamedNote: Note, oldPath: String) {
    repository.upsert(renamedNote)
    // Runs only after the upsert returns, so a failing write leaves the old note.
    repository.delete(oldPath)
}
