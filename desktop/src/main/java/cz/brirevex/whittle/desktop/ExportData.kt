/*
 * Exports every task, project, note and folder to a zip file the user picks. The work runs in the
 * given scope: the save dialog on the main dispatcher, then a read of each repository's current
 * data, then DataExport writing the file on the IO dispatcher. One instant taken at the start
 * names the suggested file and goes into the export.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.DataExport
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Zeptá se, kam uložit, a zapíše export všech dat do zipu.
internal fun exportData(
    scope: CoroutineScope,
    taskRepository: TaskRepository,
    projectRepository: ProjectRepository,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository,
) {
    scope.launch {
        val now = Clock.System.now()
        val target = withContext(Dispatchers.Main) {
            // With no owner frame the dialog stands alone. Being modal, setting it visible blocks
            // this main-dispatcher step until the user saves or cancels.
            val dialog = FileDialog(null as Frame?, "Export", FileDialog.SAVE)
            dialog.file = DataExport.fileName(now)
            dialog.isVisible = true
            // A cancelled dialog leaves file null, and nothing is written.
            dialog.file?.let { File(dialog.directory, it) }
        } ?: return@launch
        // The repositories only offer observing flows; the first emission is the current dataset.
        val tasks = taskRepository.observeAll().first()
        val projects = projectRepository.observeAll().first()
        val notes = noteRepository.observeAll().first()
        val folders = folderRepository.observeAll().first()
        // The blocking file write runs on the IO dispatcher. use closes the stream even when
        // DataExport.write throws, and the exception then ends this coroutine.
        withContext(Dispatchers.IO) {
            target.outputStream().use { DataExport.write(it, tasks, projects, notes, folders, now) }
        }
    }
}
