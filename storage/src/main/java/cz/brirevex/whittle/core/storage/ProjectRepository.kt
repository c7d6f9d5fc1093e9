/*
 * Reads and writes project rows through SQLDelight queries and converts each row to the Project
 * model. Local edits (upsert and delete) run in a transaction that also marks the project dirty in
 * sync metadata. Server-applied writes skip that marking. All database work runs on the injected
 * dispatcher.
 */
package cz.brirevex.whittle.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.QueryResult
import cz.brirevex.whittle.core.model.EntityType
import cz.brirevex.whittle.core.model.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProjectRepository(
    private val database: WhittleDatabase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Emits a new list each time the query reports a change, with rows fetched on ioDispatcher.
     */
    fun observeAll(): Flow<List<Project>> =
        database.projectsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toProject() } }

    suspend fun findById(id: String): Project? = withContext(ioDispatcher) {
        database.projectsQueries.selectById(id).executeAsOneOrNull()?.toProject()
    }

    suspend fun upsert(project: Project) {
        withContext(ioDispatcher) {
            // Writing the row and marking it dirty share one transaction, so neither is kept
            // without the other.
            database.transaction {
                writeProject(project)
                database.syncMetaQueries.markDirty(project.id, EntityType.PROJECT)
            }
        }
    }

    suspend fun delete(id: String) {
        withContext(ioDispatcher) {
            database.transaction {
                database.projectsQueries.deleteById(id)
                // The id is marked dirty even when no row matched it.
                database.syncMetaQueries.markDirty(id, EntityType.PROJECT)
            }
        }
    }

    suspend fun applyFromServer(project: Project) {
        withContext(ioDispatcher) {
            writeProject(project)
        }
    }

    suspend fun applyDeleteFromServer(id: String): QueryResult<Long> = withContext(ioDispatcher) {
        database.projectsQueries.deleteById(id)
    }

    /**
     * Insert-or-replace overwrites an existing id in full, so fields are not merged.
     */
    private fun writeProject(project: Project) {
        database.projectsQueries.insertOrReplace(
            project.id,
            project.name,
            project.notePath,
            project.color,
        )
    }
}

internal fun Projects.toProject(): Project = Project(
    id = id,
    name = name,
    notePath = notePath,
    color = color,
)
