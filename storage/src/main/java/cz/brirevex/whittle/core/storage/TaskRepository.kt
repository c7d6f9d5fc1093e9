/*
 * Keeps tasks in the local SQLDelight database and exposes them as a re-emitting list or one-off
 * lookups, running each query on the injected dispatcher. Local and server-applied saves share one
 * row writer, so a field added to Task must be added both there and in the row mapper at the end.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.asFlow
import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Task
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Local CRUD over [cz.brirevex.whittle.core.model.Task]. Local edits mark the task dirty for the
 * sync engine; the applyFromServer methods write changes without marking them.
 */
class TaskRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Re-emits the whole mapped list each time the tasks query reports a change.
     */
    fun observeAll(): Flow<List<Task>> =
        database.tasksQueries.selectAll().asFlow().mapToList(ioDispatcher).map { rows -> rows.map { it.toTask() } }

    suspend fun findById(id: String): Task? = withContext(ioDispatcher) {
        // Yields null when no row has this id.
        database.tasksQueries.selectById(id).executeAsOneOrNull()?.toTask()
    }

    suspend fun upsert(task: Task) = withContext(ioDispatcher) {
        // The transaction commits the row write and the dirty marker together or not at all, so a
        // saved task is never left unflagged for sync.
        database.transaction {
            writeTask(task)
            database.syncMetaQueries.markDirty(task.id, EntityType.TASK)
        }
    }

    suspend fun delete(id: String) = withContext(ioDispatcher) {
        database.transaction {
            database.tasksQueries.deleteById(id)
            // The id is flagged even though its row is gone, so the sync engine can push the
            // deletion; this happens whether or not a row existed.
            database.syncMetaQueries.markDirty(id, EntityType.TASK)
        }
    }

    /**
     * Skips the dirty marker so a change received from the server is not sent back as a local
     * edit.
     */
    suspend fun applyFromServer(task: Task) = withContext(ioDispatcher) { writeTask(task) }
    suspend fun applyDeleteFromServer(id: String) = withContext(ioDispatcher) {
        database.tasksQueries.deleteById(id)
    }

    private fun writeTask(task: Task) {
        // A row with the same id is replaced whole, so every column takes its value from the given
        // task.
        database.tasksQueries.insertOrReplace(
            id = task.id,
            title = task.title,
            description = task.description,
            notePath = task.notePath,
            parentTaskId = task.parentTaskId,
            status = task.status,
            priority = task.priority,
            dueDate = task.dueDate,
            scheduledTime = task.scheduledTime,
            reminderTime = task.reminderTime,
            recurrence = task.recurrence,
            tags = task.tags,
            projectId = task.projectId,
            createdAt = task.createdAt,
            updatedAt = task.updatedAt,
            completedAt = task.completedAt,
        )
    }
}

private fun Tasks.toTask(): Task = Task(
    id = id,
    title = title,
    description = description,
    notePath = notePath,
    parentTaskId = parentTaskId,
    status = status,
    priority = priority,
    dueDate = dueDate,
    scheduledTime = scheduledTime,
    reminderTime = reminderTime,
    recurrence = recurrence,
    tags = tags,
    projectId = projectId,
    createdAt = createdAt,
    updatedAt = updatedAt,
    completedAt = completedAt,
)
