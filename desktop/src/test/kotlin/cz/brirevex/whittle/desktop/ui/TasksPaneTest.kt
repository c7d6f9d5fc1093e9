/*
 * Tests the task pane's sectioning, its repeat picker and subtree deletion. buildTaskSections
 * takes the tasks, an optional filter, an optional project id, whether completed tasks show, and
 * today's date, and returns sections in order with their root rows; the fixed today puts each due
 * date in a known section. pickedRecurrence turns the current rule, the chosen unit and the
 * interval box text into the rule to save. deleteTaskTree is checked against a repository over an
 * in-memory SQLite database.
 */
package cz.brirevex.whittle.desktop.ui

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.RecurrenceUnit
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.ui.mobile.TaskSection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate

class TasksPaneTest {
    private val t0 = Instant.parse("2026-03-02T09:00:00Z")

    // Wednesday; its week ends on Sunday 8 March.
    private val today = LocalDate(2026, 3, 4)

    private fun task(
        id: String,
        due: LocalDate? = null,
        parent: String? = null,
        done: Boolean = false,
        priority: Priority? = null,
        tags: Set<String> = emptySet(),
        projectId: String? = null,
    ) = Task(
        id = id, title = id, parentTaskId = parent, dueDate = due, priority = priority, tags = tags, projectId = projectId,
        status = if (done) TaskStatus.DONE else TaskStatus.TODO, completedAt = if (done) t0 else null,
        createdAt = t0, updatedAt = t0,
    )

    @Test
    fun sectionsFollowTheDueDatesAndTheFilters() {
        // One task per section: due before today, due today, due by the week's Sunday, due after
        // it, undated, and done, plus a subtask and one whose parent does not exist.
        val tasks = listOf(
            task("late", due = LocalDate(2026, 3, 1), tags = setOf("home")),
            task("nowLow", due = today, priority = Priority.LOW),
            task("nowHigh", due = today, priority = Priority.HIGH, projectId = "p"),
            task("sunday", due = LocalDate(2026, 3, 8)),
            task("monday", due = LocalDate(2026, 3, 9), tags = setOf("home")),
            task("undated"),
            task("sub", due = LocalDate(2026, 3, 1), parent = "undated"),
            task("orphan", parent = "gone"),
            task("finished", due = today, done = true),
        )
        // Compares only section order and row ids, so the checks do not depend on the other Task
        // fields.
        fun ids(sections: List<Pair<TaskSection, List<Task>>>) = sections.map { (s, l) -> s to l.map { it.id } }
        // Subtasks stay under their parent; one whose parent is gone is a root.
        assertEquals(
            listOf(
                TaskSection.OVERDUE to listOf("late"),
                TaskSection.TODAY to listOf("nowHigh", "nowLow"),
                TaskSection.THIS_WEEK to listOf("sunday"),
                TaskSection.UPCOMING to listOf("monday"),
                TaskSection.NO_DATE to listOf("undated", "orphan"),
                TaskSection.COMPLETED to listOf("finished"),
            ),
            ids(buildTaskSections(tasks, null, null, true, today)),
        )
        // Today keeps overdue and today's tasks; within TODAY the HIGH priority task sorts ahead
        // of the LOW one, and with completed hidden the finished task is gone although it is due
        // today.
        assertEquals(
            listOf(TaskSection.OVERDUE to listOf("late"), TaskSection.TODAY to listOf("nowHigh", "nowLow")),
            ids(buildTaskSections(tasks, TaskFilter.Today, null, false, today)),
        )
        // Upcoming takes what is left of this week and later, but neither today's nor overdue
        // tasks.
        assertEquals(
            listOf(TaskSection.THIS_WEEK to listOf("sunday"), TaskSection.UPCOMING to listOf("monday")),
            ids(buildTaskSections(tasks, TaskFilter.Upcoming, null, false, today)),
        )
        // Week gives overdue through Sunday; monday, one day past the week's end, is left out.
        assertEquals(listOf("late", "nowHigh", "nowLow", "sunday"), ids(buildTaskSections(tasks, TaskFilter.Week, null, false, today)).flatMap { it.second })
        // The finished task has a due date, so even with completed shown NoDueDate keeps only the
        // undated roots.
        assertEquals(listOf("undated", "orphan"), ids(buildTaskSections(tasks, TaskFilter.NoDueDate, null, true, today)).flatMap { it.second })
        // ByTag matches the tag on roots of any date: late is overdue and monday upcoming; sub's
        // own earlier due date never puts it in OVERDUE.
        assertEquals(listOf("late", "monday"), ids(buildTaskSections(tasks, TaskFilter.ByTag("home"), null, true, today)).flatMap { it.second })
        // A project id with no filter narrows the rows to that project; nowHigh is the only task
        // in p.
        assertEquals(listOf(TaskSection.TODAY to listOf("nowHigh")), ids(buildTaskSections(tasks, null, "p", true, today)))
    }

    @Test
    fun aRepeatPickedAgainSavesTheIntervalTheBoxShows() {
        val fortnightly = RecurrenceRule(interval = 2, unit = RecurrenceUnit.WEEK)
        // A null unit gives null whatever the current rule or the box text.
        assertNull(pickedRecurrence(fortnightly, null, "2"))
        // "Does not repeat", then "days": the box still shows 2.
        assertEquals(RecurrenceRule(interval = 2, unit = RecurrenceUnit.DAY), pickedRecurrence(null, RecurrenceUnit.DAY, "2"))
        // Empty box text leaves the interval at RecurrenceRule's default.
        assertEquals(RecurrenceRule(unit = RecurrenceUnit.DAY), pickedRecurrence(null, RecurrenceUnit.DAY, ""))
        // When a rule already exists only its unit is replaced: the interval stays 2 though the
        // box reads 5.
        assertEquals(fortnightly.copy(unit = RecurrenceUnit.MONTH), pickedRecurrence(fortnightly, RecurrenceUnit.MONTH, "5"))
    }

    @Test
    fun deletingATaskDeletesItsSubtasksAtAnyDepth() = runTest {
        val db: WhittleDatabase = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).let {
            WhittleDatabase.Schema.create(it)
            createWhittleDatabase(it)
        }
        val repo = TaskRepository(db)
        // p, c and g form a three-level chain; other and its child sibling are a separate tree
        // that must survive.
        val list = listOf(task("p"), task("c", parent = "p"), task("g", parent = "c"), task("other"), task("sibling", parent = "other"))
        list.forEach { repo.upsert(it) }
        // The whole list is passed in so p's descendants can be found among it.
        deleteTaskTree(list[0], list, repo)
        assertEquals(listOf("other", "sibling"), repo.observeAll().first().map { it.id }.sorted())
    }
}
