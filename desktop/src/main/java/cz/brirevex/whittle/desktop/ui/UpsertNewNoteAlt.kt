/*
 * Performs the same steps as upsertNewNote: each missing folder is upserted in order, then the
 * note.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.ui.NewNotePlan

suspend fun upsertNewNoteAlt(
    plan: NewNotePlan,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository,
) {
    // Each suspending folder write finishes before the next starts, and all finish before the
    // note.
    for (folder in plan.missingFolders) {
        folderRepository.upsert(folder)
    }
    noteRepository.upsert(plan.note)
}
