package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.ui.NewNotePlan

/**
 * Persist a [NewNotePlan]: store the plan's missing folders first,
 * then write the note row.
 */
internal suspend fun saveNewNotePlan(
    plan: NewNotePlan,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository,
) {
    // Folders are stored before the note, so if a folder upsert fails, the note row is not
    // written.
    for (folder in plan.missingFolders) {
        folderRepository.upsert(folder)
    }
    noteRepository.upsert(plan.note)
}
