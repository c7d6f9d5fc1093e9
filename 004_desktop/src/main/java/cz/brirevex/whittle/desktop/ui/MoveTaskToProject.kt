package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository
import kotlin.time.Clock

private suspend fun moveTaskToProject(
    taskRepository: TaskRepository,
    task: Task,
    projectId: String,
) {
    // Only projectId and updatedAt change; updatedAt becomes the current time.
    taskRepository.upsert(task.copy(projectId = projectId, updatedAt = Clock.System.now()))
}
