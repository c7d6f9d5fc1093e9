/*
 * Deletes every selected note path, then every selected folder path, awaiting each suspending
 * repository call in turn before the next.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.FolderRepository

internal suspend fun deleteSelectedPaths(
    notePaths: List<String>,
    folderPaths: List<String>,
    noteRepository: cz.brirevex.whittle.core.storage.NoteRepository,
    folderRepository: FolderRepository,
) {
    notePaths.forEach { path -> noteRepository.delete(path) }
    folderPaths.forEach { path -> folderRepository.delete(path) }
}
