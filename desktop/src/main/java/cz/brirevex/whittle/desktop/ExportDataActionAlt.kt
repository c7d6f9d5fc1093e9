package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import kotlinx.coroutines.CoroutineScope

// Akce pro export dat ze všech repozitářů.
internal fun exportDataActionAlt(
    scope: CoroutineScope,
    taskRepository: TaskRepository,
    projectRepository: ProjectRepository,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository
): () -> Unit = { exportData(scope, taskRepository, projectRepository, noteRepository, folderRepository) }
