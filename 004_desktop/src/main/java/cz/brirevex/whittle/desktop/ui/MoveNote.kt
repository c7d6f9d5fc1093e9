package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.NoteRepository
import kotlin.time.Clock

internal suspend fun moveNote(repository: NoteRepository, note: Note, newPath: String, oldPath: String) {
    // Upsert before delete: a failure in between leaves a duplicate, not loss.
    repository.upsert(note.copy(path = newPath, updatedAt = Clock.System.now()))
    repository.delete(oldPath)
}
