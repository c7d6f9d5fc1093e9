/*
 * Stores a task with its projectId overwritten, null included, and its update time set to now.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository
import kotlin.time.Clock

internal suspend fun upsertTaskInProject(
    repository: TaskRepository,
    task: Task,
    projectId: String?,
) {
    // The copy leaves the caller's task unchanged.
    repository.upsert(task.copy(projectId = projectId, updatedAt = Clock.System.now()))
}
