/*
 * Tests the project pane's helpers: sorting projects by name, counting open tasks, building
 * sections that nest subtasks under their parents, and the cascade delete that removes a project
 * together with its tasks and notes. The first two work on plain lists; the delete runs against
 * repositories over an in-memory SQLite database and a temporary vault folder, which finally
 * removes even when an assertion fails.
 */
package cz.brirevex.whittle.desktop.ui

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate

class ProjectsPaneTest {
    private val t0 = Instant.parse("2026-03-02T09:00:00Z")

    /**
     * Every task shares one timestamp and uses its id as title, so only status, project and parent
     * differ between cases.
     */
    private fun task(id: String, projectId: String?, status: TaskStatus = TaskStatus.TODO, parent: String? = null) =
        Task(id = id, title = id, projectId = projectId, status = status, parentTaskId = parent, createdAt = t0, updatedAt = t0)

    @Test
    fun projectsAreListedByNameWithTheirOpenTaskCounts() {
        val projects = listOf(Project("b", "beta"), Project("a", "Alpha"), Project("c", "Gamma"))
        val tasks = listOf(
            task("1", "a"), task("2", "a", TaskStatus.IN_PROGRESS), task("3", "a", TaskStatus.DONE),
            task("4", "b", TaskStatus.CANCELLED), task("5", null),
        )
        // The order Alpha, beta, Gamma shows the comparator ignores case; a case-sensitive sort
        // would put lower-case beta after Gamma.
        val sorted = projects.sortedWith(ProjectNameComparator())
        // Alpha counts tasks 1 and 2 but not the DONE task 3; beta's CANCELLED task 4 is counted,
        // giving 1; Gamma has none, and task 5 has no project so it counts for nobody.
        assertEquals(listOf("Alpha" to 2, "beta" to 1, "Gamma" to 0), sorted.map { it.name to openTaskCount(tasks, it.id) })
    }

    @Test
    fun aProjectsSectionsListItsSubtasksUnderTheirParents() {
        val tasks = listOf(
            task("root", "a"), task("sub", "a", parent = "root"), task("subsub", "a", parent = "sub"),
            task("subDone", "a", TaskStatus.DONE, parent = "root"), task("elsewhere", "b", parent = "root"),
        )
        // Each section's rows are passed through withProjectSubtasks, which adds the nested
        // subtasks of project a under their parents.
        fun ids(showCompleted: Boolean) = buildTaskSections(tasks, null, "a", showCompleted, LocalDate(2026, 3, 4))
            .flatMap { (_, rows) -> withProjectSubtasks(rows, tasks, "a", showCompleted).map { it.id } }
        // sub and subsub follow root depth first; elsewhere belongs to project b and is left out
        // although its parent is root.
        assertEquals(listOf("root", "sub", "subsub"), ids(showCompleted = false))
        // With completed tasks shown, the DONE subtask subDone appears after root's open
        // descendants.
        assertEquals(listOf("root", "sub", "subsub", "subDone"), ids(showCompleted = true))
    }

    @Test
    fun deletingFromThePaneTouchesOnlyThatProjectsTasksAndNotes() = runTest {
        val vault = Files.createTempDirectory("whittle-vault").toFile()
        try {
            val db: WhittleDatabase = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).let {
                WhittleDatabase.Schema.create(it)
                createWhittleDatabase(it)
            }
            val projectRepo = ProjectRepository(db)
            val taskRepo = TaskRepository(db)
            val noteRepo = NoteRepository(db, VaultFileStore { vault })
            val gone = Project("p", "Gone")
            listOf(gone, Project("q", "Kept")).forEach { projectRepo.upsert(it) }
            val tasks = listOf(task("t1", "p"), task("t2", "q"), task("t3", null))
            tasks.forEach { taskRepo.upsert(it) }
            val notes = listOf("p" to "A.md", "q" to "B.md").map { (p, path) ->
                Note(path = path, title = path.removeSuffix(".md"), rawMarkdown = "x", projectId = p, updatedAt = t0)
            }
            notes.forEach { noteRepo.upsert(it) }
            // Cascade on project p must remove only p, its task t1 and its note A.md; t3 without a
            // project and everything of q stay.
            deleteProjectFromPane(DeleteProjectAction.Cascade, gone, tasks, notes, projectRepo, taskRepo, noteRepo)
            assertEquals(listOf("q"), projectRepo.observeAll().first().map { it.id })
            assertEquals(listOf("t2", "t3"), taskRepo.observeAll().first().map { it.id }.sorted())
            assertEquals(listOf("B.md"), noteRepo.allPaths())
        } finally {
            vault.deleteRecursively()
        }
    }
}
