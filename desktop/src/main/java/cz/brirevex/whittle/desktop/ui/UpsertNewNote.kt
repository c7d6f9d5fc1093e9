/*
 * Writes a planned new note by first storing the folders it lacks, then the note itself.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.ui.NewNotePlan

suspend fun upsertNewNote(
    plan: NewNotePlan,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository,
) {
    // Folders are upserted one by one in list order; an empty list stores just the note.
    for (folder in plan.missingFolders) folderRepository.upsert(folder)
    noteRepository.upsert(plan.note)
}
