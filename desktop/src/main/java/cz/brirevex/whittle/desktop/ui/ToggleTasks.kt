package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.State
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

/** Toggles [id] via [computeToggle] and upserts each task it returns. */
internal suspend fun toggleTasks(id: String, tasks: State<List<Task>>, taskRepository: TaskRepository) {
    // Reads the list once, so computeToggle works on a single snapshot.
    val all = tasks.value
    computeToggle(all, id).forEach { taskRepository.upsert(it) }
}
