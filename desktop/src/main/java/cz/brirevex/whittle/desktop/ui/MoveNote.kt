package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.NoteRepository
import kotlin.time.Clock

internal suspend fun moveNote(repository: NoteRepository, note: Note, newPath: String, oldPath: String) {
    // Upsert before delete: a failure in between leaves a duplicate, not loss.
    repository.upsert(note.copy(path = newPath, updatedAt = Clock.System.now()))
    repository.delete(oldPath)
}

/**
 * Moves a note to [newPath]. The note is written under the new path with
 * a fresh modification time, then the row under the old path is deleted.
 */
internal suspend fun moveNote(noteRepository: NoteRepository, map: Note, newPath: String) {
    // The old path is the note's own, so this is the four-argument move from map.path.
    moveNote(noteRepository, map, newPath, map.path)
}
