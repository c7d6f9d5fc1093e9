/*
 * Takes the task list as it stands now, lets computeSetSubtree work out the tasks to change for
 * id, and writes them through the repository.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.State
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.TaskRepository

/** Applies [computeSetSubtree] with `true` to [id] and upserts each task it returns. */
internal suspend fun checkSubtree(id: String, tasks: State<List<Task>>, taskRepository: TaskRepository) {
    // Read once, so the whole change is worked out on one snapshot even if the list updates during
    // the writes.
    val all = tasks.value
    // Tasks are upserted one by one in order; if one throws, later ones are not written.
    computeSetSubtree(all, id, true).forEach { taskRepository.upsert(it) }
}
