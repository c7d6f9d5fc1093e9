package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository
import kotlin.time.Clock

/**
 * Quick edit for the description field; keeps the rest of the task
 * untouched apart from bumping `updatedAt`.
 */
internal suspend fun updateTaskDescription(
    repository: TaskRepository,
    task: Task,
    newDescription: String,
) {
    // The whole task is written back, so every other field keeps this copy's values.
    repository.upsert(
        task.copy(
            description = newDescription,
            updatedAt = Clock.System.now(),
        ),
    )
}
