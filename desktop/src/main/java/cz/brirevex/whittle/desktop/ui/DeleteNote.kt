/*
 * Removes a single note from the repository, identified by its storage path.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.NoteRepository

internal suspend fun deleteNote(noteRepository: NoteRepository, path: String) {
    noteRepository.delete(path)
}
