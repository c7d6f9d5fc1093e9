/*
 * Saves a note exactly as given by upserting it, timestamps untouched.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.NoteRepository

internal suspend fun saveNote(repository: NoteRepository, note: Note) {
    repository.upsert(note)
}
