/*
 * Moves chosen notes into a target folder under fresh unique paths, deleting each old path, then
 * deletes the chosen folders; a taken-path set grown per move stops moved notes colliding.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.ui.uniqueNotePath

import kotlin.time.Clock

internal suspend fun moveNotesAndFolders(
    targetFolder: String,
    notePaths: List<String>,
    folderPaths: List<String>,
    notes: State<List<Note>>,
    noteRepository: cz.brirevex.whittle.core.storage.NoteRepository,
    selectedPath: String?,
    selectedNotePath: MutableState<String?>,
    folderRepository: FolderRepository,
) {
    // An empty target is the root, so no slash is added; "docs" gives "docs/".
    val prefix = if (targetFolder.isEmpty()) "" else "$targetFolder/"
    val takenPaths = notes.value.map { it.path }.toMutableSet()

    notePaths.forEach { oldPath ->
        val note = notes.value.find { it.path == oldPath } ?: return@forEach
        val baseTitle = oldPath.substringAfterLast('/').removeSuffix(".md")
        val newPath = uniqueNotePath(takenPaths, baseTitle, prefix)
        takenPaths.add(newPath)

        val moved = note.copy(path = newPath, updatedAt = Clock.System.now())
        noteRepository.upsert(moved)
        // Upsert runs before delete, so if upsert throws, the old note is never removed; the
        // selection then follows the moved note.
        noteRepository.delete(oldPath)

        if (selectedPath == oldPath) {
            selectedNotePath.value = newPath
        }
    }

    folderPaths.forEach { path -> folderRepository.delete(path) }
}
