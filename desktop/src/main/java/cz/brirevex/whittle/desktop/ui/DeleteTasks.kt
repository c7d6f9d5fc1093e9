/*
 * Deletes each listed task by id, one call at a time in list order.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.storage.TaskRepository

internal suspend fun deleteTasks(idsToDelete: List<String>, taskRepository: TaskRepository) {
    for (id in idsToDelete) {
        taskRepository.delete(id)
    }
}
