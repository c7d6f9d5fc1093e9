/*
 * Saves a task by passing it directly to the task repository's upsert.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

suspend fun upsertTask(taskRepository: TaskRepository, task: Task) {
    taskRepository.upsert(task)
}
