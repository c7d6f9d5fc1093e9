package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.State
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

private suspend fun updateSubtreeFlagFalseCopy(
    id: String,
    tasks: State<List<Task>>,
    taskRepository: TaskRepository,
) {
    // Each row is upserted on its own, so if one call fails, the rows before it stay written.
    val updated = computeSetSubtree(tasks.value, id, setFlag = false)
    for (t in updated) taskRepository.upsert(t)
}
