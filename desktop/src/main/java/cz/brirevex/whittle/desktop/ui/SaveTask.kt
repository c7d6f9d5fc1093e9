package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

/**
 * Persists a [Task].
 */
internal suspend fun saveTask(taskRepository: TaskRepository, task: Task) = taskRepository.upsert(task)
