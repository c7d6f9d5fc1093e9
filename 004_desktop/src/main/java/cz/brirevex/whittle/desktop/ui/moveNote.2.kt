package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.NoteRepository
import kotlin.time.Clock

/**
 * Moves a note to [newPath]. The note is written under the new path with
 * a fresh modification time, then the row under the old path is deleted.
 */
internal suspend fun moveNote(noteRepository: NoteRepository, map: Note, newPath: String) {
    // Writing the new row first means that if upsert throws, delete never runs and the old note
    // survives.
    noteRepository.upsert(map.copy(path = newPath, modifiedTime = Clock.System.now()))
    noteRepository.delete(map.path)
}
