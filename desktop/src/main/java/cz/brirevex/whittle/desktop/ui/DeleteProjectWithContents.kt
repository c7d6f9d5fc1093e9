/*
 * Handles a project's tasks and notes according to the chosen action, then deletes the project
 * itself. Every repository call runs in sequence, so an exception stops the remaining calls,
 * including the project deletion.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository

internal suspend fun deleteProjectWithContents(
    action: DeleteProjectAction,
    projectTasks: List<Task>,
    projectNotes: List<Note>,
    projectRepository: ProjectRepository,
    project: Project,
    taskRepository: TaskRepository,
    noteRepository: NoteRepository,
) {
    when (action) {
        is DeleteProjectAction.Move -> {
            // Each item is copied with only its project id changed to the target, then written
            // back through upsert.
            projectTasks.forEach { taskRepository.upsert(it.copy(projectId = action.targetProjectId)) }
            projectNotes.forEach { noteRepository.upsert(it.copy(projectId = action.targetProjectId)) }
        }
        DeleteProjectAction.Unassign -> {
            // A null project id leaves the item without any project.
            projectTasks.forEach { taskRepository.upsert(it.copy(projectId = null)) }
            projectNotes.forEach { noteRepository.upsert(it.copy(projectId = null)) }
        }
        DeleteProjectAction.Cascade -> {
            projectTasks.forEach { taskRepository.delete(it.id) }
            // Notes are deleted by their path and tasks by their id.
            projectNotes.forEach { noteRepository.delete(it.path) }
        }
    }
    // The project itself is removed whatever happened to its contents.
    projectRepository.delete(project.id)
}
