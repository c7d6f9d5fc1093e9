/*
 * Reopens a subtree: computeSetSubtree derives tasks from the current list snapshot with done =
 * false, and each one is written back through the repository.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.State
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

internal suspend fun uncheckSubtree(
    id: String,
    tasks: State<List<Task>>,
    taskRepository: TaskRepository,
) {
    val updated = computeSetSubtree(tasks.value, id, done = false)
    // Each row is upserted on its own, so if one call fails, the rows before it stay written.
    for (t in updated) taskRepository.upsert(t)
}
