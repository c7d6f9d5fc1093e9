/*
 * Tests SaveTaskAction for creating a subtask, editing an existing task and refusing a blank
 * title. The helper builds the action from form states: a blank description, HIGH priority, a due
 * date and the tag "home". Every saved task is collected into a list.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.mutableStateOf
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class SaveTaskActionTest {
    private val t0 = Instant.fromEpochSeconds(1_000)

    private fun action(toEdit: Task?, parent: Task?, title: String, project: Project?, saved: MutableList<Task>) =
        SaveTaskAction(
            toEdit, parent, { saved += it },
            mutableStateOf(title), mutableStateOf("  "), mutableStateOf(Priority.HIGH),
            mutableStateOf<LocalDate?>(LocalDate(2025, 3, 1)), mutableStateOf<LocalDateTime?>(null),
            mutableStateOf<LocalDateTime?>(null), mutableStateOf(setOf("home")), mutableStateOf(project),
        )

    @Test
    fun newSubtaskEditAndBlankTitle() {
        val saved = mutableListOf<Task>()
        val parent = Task(id = "p", title = "Parent", projectId = "proj", createdAt = t0, updatedAt = t0)
        // With no task to edit and a parent given, the result is a new subtask.
        action(null, parent, "  Buy milk ", null, saved)()
        val created = saved.single()
        assertEquals("Buy milk", created.title)
        // The title is trimmed and the blank description becomes null.
        assertNull(created.description)
        assertEquals("p", created.parentTaskId)
        // With no project chosen, the subtask takes its parent's project.
        assertEquals("proj", created.projectId)
        assertEquals(Priority.HIGH, created.priority)
        assertEquals(setOf("home"), created.tags)
        assertEquals(created.createdAt, created.updatedAt)
        // A fresh id is generated that differs from the parent's.
        assertTrue(created.id.isNotBlank() && created.id != "p")

        saved.clear()
        val old = Task(id = "e", title = "Old", description = "d", status = TaskStatus.DONE, projectId = "proj",
            createdAt = t0, updatedAt = t0)
        // Editing keeps the id, status and creation time, takes the new title and the chosen
        // project, and moves updatedAt.
        action(old, null, "New", Project("q", "Q"), saved)()
        val edited = saved.single()
        assertEquals(listOf("e", "New", "q"), listOf(edited.id, edited.title, edited.projectId))
        assertEquals(TaskStatus.DONE, edited.status)
        assertEquals(t0, edited.createdAt)
        assertNotEquals(t0, edited.updatedAt)
        // The blank description field clears the old description "d".
        assertNull(edited.description)

        saved.clear()
        action(null, null, "   ", null, saved)()
        // A blank title saves nothing.
        assertTrue(saved.isEmpty())
    }
}
