/*
 * Tests planMerge, which compares the local and account snapshots. It decides which projects to
 * bridge, which local tasks are duplicates and which notes match, and how references are rewritten
 * for upload.
 */
package cz.brirevex.whittle.core.sync.merge

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.sync.RemoteSnapshot
import cz.brirevex.whittle.core.sync.SyncDomain
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class MergePlannerTest {
    private val at = Instant.parse("2025-01-01T00:00:00Z")
    private fun task(id: String, title: String, projectId: String? = null, parent: String? = null) =
        Task(id = id, title = title, projectId = projectId, parentTaskId = parent, createdAt = at, updatedAt = at)
    private fun note(path: String, text: String, projectId: String? = null) =
        Note(path = path, title = path, rawMarkdown = text, projectId = projectId, updatedAt = at)

    @Test
    fun bridgesProjectsByNameDropsDuplicateTasksAndMatchesNotesByPath() {
        val remote = RemoteSnapshot(
            tasks = listOf(task("r1", "Buy milk", projectId = "pr")),
            projects = listOf(Project("pr", "Work")),
            notes = listOf(note("x.md", "same"), note("y.md", "remote text"), note("v.md", "old")),
            noteVersions = mapOf("x.md" to 4L, "y.md" to 5L, "v.md" to 6L),
            folders = emptyList(),
        )
        val local = LocalSnapshot(
            // The child comes first: parents are still planned before children.
            tasks = listOf(task("l2", "Child", parent = "l1"), task("l1", " Buy milk ", projectId = "pl")),
            projects = listOf(Project("pl", " work "), Project("pl2", "Work")),
            notes = listOf(note("x.md", "same\n"), note("y.md", "local text"), note("z.md", "new", "pl"), note("v.md", "edited")),
            noteVersions = mapOf("v.md" to 6L),
            folders = emptyList(),
        )

        val plan = planMerge(local, remote, SyncDomain.entries.toSet())

        // The local project pl, named work with stray spaces and a different case, matches the
        // remote Work after trimming and case folding. It therefore maps onto pr, while pl2 is
        // left to upload.
        assertEquals(mapOf("pl" to "pr"), plan.projectRemap)
        // l1 matches r1 by its trimmed title and is dropped as a duplicate.
        assertEquals(setOf("l1"), plan.droppedTaskIds)
        // The child is kept but points at r1 in place of the dropped l1.
        assertEquals(listOf(task("l2", "Child", parent = "r1")), plan.rewrittenTasks)
        // x.md differs only by a trailing newline, so it counts as identical and takes the remote
        // text and version 4.
        assertEquals(listOf(note("x.md", "same") to 4L), plan.identicalNotes)
        // z.md is new, and its project is rewritten from pl to pr.
        assertEquals(listOf(note("z.md", "new", "pr")), plan.rewrittenNotes)
        assertEquals(
            MergeSummary(
                tasksToUpload = 1, duplicateTasks = 1, projectsToUpload = 1, mergedProjects = 1,
                notesToUpload = 1, identicalNotes = 1, conflictingNotes = 1, accountTasks = 1, accountNotes = 3,
            ),
            plan.summary,
        )

        // Without the tasks domain only tasks in bridged projects are rewritten.
        val notesOnly = planMerge(local, remote, setOf(SyncDomain.NOTES))
        // l1 is not dropped, but its project is still rewritten to the bridged pr.
        assertEquals(listOf(task("l1", " Buy milk ", projectId = "pr")), notesOnly.rewrittenTasks)
        assertEquals(emptySet<String>(), notesOnly.droppedTaskIds)
    }
}
