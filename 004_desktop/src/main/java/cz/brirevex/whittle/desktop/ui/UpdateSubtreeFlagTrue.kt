package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.State
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

private suspend fun updateSubtreeFlagTrue(
    id: String,
    tasks: State<List<Task>>,
    taskRepository: TaskRepository,
) {
    // Reads the tasks snapshot once, so changes made after this call are not included.
    val updated = computeSetSubtree(tasks.value, id, setFlag = true)
    for (t in updated) taskRepository.upsert(t)
}
