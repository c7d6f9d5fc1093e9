/*
 * Tests the desktop UI's data actions against an in-memory SQLite database and a temporary vault
 * directory, with every timestamp fixed at t0. Most cases call the desktop UI helpers for notes,
 * folders, projects, task toggles and search hits. They then read the repositories back, so both
 * the written rows and the files in the vault are checked. Two cases use the Compose test harness
 * to drive the note editor and the search overlay with pointer and key input. The note and task
 * builders fill in every required field, so each case states only what it varies.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.RecurrenceUnit
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.core.sync.vault.SecretStoreVaultDeviceKeys
import cz.brirevex.whittle.core.sync.vault.VaultClient
import cz.brirevex.whittle.core.sync.vault.VaultHub
import cz.brirevex.whittle.desktop.Navigation
import cz.brirevex.whittle.desktop.SearchOverlay
import cz.brirevex.whittle.desktop.auth.FileSecretStore
import cz.brirevex.whittle.ui.search.SearchHit
import cz.brirevex.whittle.ui.search.SearchKind
import cz.brirevex.whittle.ui.search.SearchTarget
import cz.brirevex.whittle.ui.vault.VaultJump
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

class DesktopUiTest {
    private val vault: File = Files.createTempDirectory("whittle-vault").toFile()
    /**
     * Schema.create runs on the driver before the database wraps it, because an in-memory SQLite
     * database starts with no tables.
     */
    private val db: WhittleDatabase = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).let {
        WhittleDatabase.Schema.create(it)
        createWhittleDatabase(it)
    }
    private val notes = NoteRepository(db, VaultFileStore { vault })
    private val folders = FolderRepository(db)
    private val tasks = TaskRepository(db)
    private val projects = ProjectRepository(db)
    /**
     * Every built row shares this creation and update time, so computeToggle results can be
     * compared without a live clock.
     */
    private val t0 = Instant.parse("2026-03-02T09:00:00Z")

    @AfterTest
    fun cleanUp() {
        vault.deleteRecursively()
    }

    /**
     * The title comes from the path: work/Plan 2026.md gives Plan 2026.
     */
    private fun note(path: String, projectId: String? = null) =
        Note(path = path, title = path.substringAfterLast('/').removeSuffix(".md"), rawMarkdown = "body of $path", projectId = projectId, updatedAt = t0)

    private fun task(id: String, parent: String? = null, due: LocalDate? = null, rule: RecurrenceRule? = null, projectId: String? = null) =
        Task(id = id, title = id, parentTaskId = parent, dueDate = due, recurrence = rule, projectId = projectId, createdAt = t0, updatedAt = t0)

    @Test
    fun noteIsSavedRenamedMovedAndDeleted() = runTest {
        // The vault file follows every step: rename and move leave nothing at the old path, and
        // the body survives both.
        saveNote(notes, note("Plan.md"))
        assertTrue(File(vault, "Plan.md").isFile)
        // The old path is passed separately, so the note can be rewritten under its new path.
        replaceNote(notes, note("Plan.md").copy(path = "Plan 2026.md", title = "Plan 2026"), "Plan.md")
        moveNote(notes, notes.findByPath("Plan 2026.md")!!, "work/Plan 2026.md")
        assertEquals(listOf("work/Plan 2026.md"), notes.allPaths())
        assertEquals("body of Plan.md", notes.findByPath("work/Plan 2026.md")!!.rawMarkdown.trim())
        assertFalse(File(vault, "Plan 2026.md").exists())
        deleteNote(notes, "work/Plan 2026.md")
        assertTrue(notes.allPaths().isEmpty())
        assertFalse(File(vault, "work/Plan 2026.md").exists())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aCheckboxClickedAfterAnUndoTogglesTheShownBody() = runComposeUiTest {
        // Checks that a checkbox click is applied to the body the editor currently shows, not to
        // text it held before an undo.
        val shown = "- [ ] a\n- [ ] b"
        val body = mutableStateOf(shown)
        val revision = mutableStateOf(0)
        // The change callback writes straight into body, so body.value is exactly what a click
        // produced.
        setContent { NoteBodyEditor(body.value, { body.value = it }, {}, NoteEditorMode.EDITING, "", revision.value) }
        val field = onNode(hasSetTextAction())
        field.performTouchInput { click(Offset(5f, 36f)) } // the second line's checkbox
        waitForIdle()
        assertEquals("- [ ] a\n- [x] b", body.value)
        // Undo hands the editor the earlier body under a new reset key.
        body.value = shown
        revision.value++
        waitForIdle()
        // If the editor still held the checked body, this click would tick both boxes instead of
        // only the first.
        field.performTouchInput { click(Offset(5f, 12f)) }
        waitForIdle()
        assertEquals("- [x] a\n- [ ] b", body.value)
    }

    @Test
    fun folderIsDeletedWithItsNotesOrItsNotesMoveOut() = runTest {
        // Three notes and three folders; c starts empty, so it is the only folder left after the
        // move.
        listOf("a/One.md", "a/b/Two.md", "One.md").forEach { saveNote(notes, note(it)) }
        listOf("a", "a/b", "c").forEach { createFolder(folders, it) }
        // Move: notes land in the target deduped by file name, the open note follows, folders go.
        val state = mutableStateOf(notes.allPaths().map { notes.findByPath(it)!! })
        val selected = mutableStateOf<String?>("a/One.md")
        // Moving to the root: a/One.md collides with the existing One.md and becomes One 2.md,
        // a/b/Two.md becomes Two.md, and the selection follows the renamed note.
        moveNotesAndFolders("", listOf("a/One.md", "a/b/Two.md"), listOf("a/b", "a"), state, notes, selected.value, selected, folders)
        assertEquals(listOf("One 2.md", "One.md", "Two.md"), notes.allPaths().sorted())
        assertEquals("One 2.md", selected.value)
        assertEquals(listOf("c"), folders.observeAll().first().map { it.path })
        // Cascade: the notes and the folder are deleted.
        saveNote(notes, note("c/Three.md"))
        deleteSelectedPaths(listOf("c/Three.md"), listOf("c"), notes, folders)
        assertNull(notes.findByPath("c/Three.md"))
        assertTrue(folders.observeAll().first().isEmpty())
    }

    @Test
    fun projectIsDeletedMovingUnassigningOrDeletingItsContents() = runTest {
        // Each action gets its own project id, so the three runs share one database without
        // touching each other's rows.
        for ((action, id) in listOf(DeleteProjectAction.Move("keep") to "p1", DeleteProjectAction.Unassign to "p2", DeleteProjectAction.Cascade to "p3")) {
            val project = Project(id, "Project $id")
            projects.upsert(project)
            val t = task("t-$id", projectId = id).also { tasks.upsert(it) }
            val n = note("$id.md", projectId = id).also { saveNote(notes, it) }
            deleteProjectWithContents(action, listOf(t), listOf(n), projects, project, tasks, notes)
            assertNull(projects.findById(id))
            // Move leaves the contents on the target project and Unassign leaves them with no
            // project, so one expected value covers both non-cascade cases.
            val expected = (action as? DeleteProjectAction.Move)?.targetProjectId
            if (action == DeleteProjectAction.Cascade) {
                assertNull(tasks.findById(t.id))
                assertNull(notes.findByPath(n.path))
            } else {
                assertEquals(expected, tasks.findById(t.id)!!.projectId)
                assertEquals(expected, notes.findByPath(n.path)!!.projectId)
            }
        }
    }

    @Test
    fun completingARecurringTaskMakesItsNextOccurrence() = runTest {
        // Every 2 weeks on Monday and Friday, from Monday 2 March: Friday 6 March, then Monday 16 March.
        val rule = RecurrenceRule(interval = 2, unit = RecurrenceUnit.WEEK, daysOfWeek = setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), count = 3)
        val state = mutableStateOf(listOf(task("r", due = LocalDate(2026, 3, 2), rule = rule)))
        // Completing the task writes it as done and adds a new occurrence; the finished row loses
        // its rule, so the series continues only from the new row.
        toggleTasks("r", state, tasks)
        val all = tasks.observeAll().first()
        val done = all.single { it.id == "r" }
        val next = all.single { it.id != "r" }
        assertEquals(TaskStatus.DONE, done.status)
        assertNull(done.recurrence)
        assertEquals(LocalDate(2026, 3, 6), next.dueDate)
        assertEquals(TaskStatus.TODO, next.status)
        // Each completion uses up one occurrence of the count, so 3 becomes 2 on the new task.
        assertEquals(2, next.recurrence?.count)
        // computeToggle returns the completed task first and the new occurrence second. After the
        // Friday no chosen day is left in that week, so the two-week interval skips a week and
        // lands on the Monday ten days later.
        assertEquals(LocalDate(2026, 3, 16), computeToggle(listOf(next), next.id, t0)[1].dueDate)
        // Months clamp to the month's end; an end date or the last counted occurrence stops the series.
        val monthly = task("m", due = LocalDate(2026, 1, 31), rule = RecurrenceRule(unit = RecurrenceUnit.MONTH))
        // A monthly rule with the default interval: a due date on the 31st moves to the last day
        // of the shorter next month.
        assertEquals(LocalDate(2026, 2, 28), computeToggle(listOf(monthly), "m", t0)[1].dueDate)
        val ending = monthly.copy(recurrence = RecurrenceRule(unit = RecurrenceUnit.MONTH, endDate = LocalDate(2026, 2, 1)))
        // Size 1 means only the completed task comes back, because the next monthly date would
        // fall after the end date.
        assertEquals(1, computeToggle(listOf(ending), "m", t0).size)
        val last = monthly.copy(recurrence = RecurrenceRule(unit = RecurrenceUnit.DAY, count = 1))
        // With a count of 1, the completed task was the final occurrence, so no new task is made.
        assertEquals(1, computeToggle(listOf(last), "m", t0).size)
        // Unchecking reopens the task and makes nothing new.
        assertEquals(listOf(TaskStatus.TODO), computeToggle(listOf(done), "r", t0).map { it.status })
    }

    @Test
    fun subtreeFlagSetsTheTaskAndAllItsSubtasks() = runTest {
        // p has children c1 and c2, c1 has child g, and other is unrelated, so checking p must
        // mark four rows and leave other alone.
        val list = listOf(task("p"), task("c1", parent = "p"), task("c2", parent = "p"), task("g", parent = "c1"), task("other"))
        val state = mutableStateOf(list)
        checkSubtree("p", state, tasks)
        assertEquals(setOf("p", "c1", "c2", "g"), tasks.observeAll().first().filter { it.status == TaskStatus.DONE }.map { it.id }.toSet())
        // state is reloaded from the database so the uncheck starts from the rows the check just
        // wrote.
        state.value = tasks.observeAll().first()
        uncheckSubtree("c1", state, tasks)
        // Unchecking c1 reopens only c1 and g, while p and c2 stay done.
        assertEquals(setOf("p", "c2"), tasks.observeAll().first().filter { it.status == TaskStatus.DONE }.map { it.id }.toSet())
        // Only rows that change are written.
        val fresh = tasks.observeAll().first().map { if (it.id == "g") it.copy(status = TaskStatus.DONE) else it }
        // g is already done, so setting c1's subtree done changes only c1, and only c1 comes back
        // to be written.
        assertEquals(listOf("c1"), computeSetSubtree(fresh, "c1", true, t0).map { it.id })
    }

    @Test
    fun searchHitOpensItsTarget() {
        val backStack = mutableStateListOf<NavLocation>()
        val showSearch = mutableStateOf(true)
        val taskList = mutableStateOf(listOf(task("t1", projectId = "p1")))
        val editing = mutableStateOf<Task?>(null)
        val rail = mutableStateOf(RailView.TASKS)
        val notePath = mutableStateOf<String?>(null)
        val mapPath = mutableStateOf<String?>(null)
        val projectId = mutableStateOf("")
        val jump = mutableStateOf<VaultJump?>(null)
        // Only kind and target vary between calls; the other SearchHit fields stay the same.
        fun open(kind: SearchKind, target: SearchTarget) = openSearchHit(
            backStack, showSearch, taskList, editing, rail, notePath, mapPath, projectId, jump,
            SearchHit(kind, target, "title", null, null, emptyList(), emptyList(), false, 1, t0),
        )
        // An unknown task leaves everything as it was, the overlay included.
        open(SearchKind.TASK, SearchTarget.TaskTarget("missing"))
        assertTrue(showSearch.value && backStack.isEmpty())
        // t1 belongs to p1, so opening it selects the task for editing, closes the overlay and
        // records a PROJECTS location.
        open(SearchKind.TASK, SearchTarget.TaskTarget("t1"))
        assertEquals("t1", editing.value?.id)
        assertFalse(showSearch.value)
        open(SearchKind.NOTE, SearchTarget.NoteTarget("work/Plan.md"))
        assertEquals(RailView.NOTES to "work/Plan.md", rail.value to notePath.value)
        open(SearchKind.MAP, SearchTarget.NoteTarget("Map.md"))
        assertEquals("Map.md", mapPath.value)
        assertEquals("work/Plan.md", notePath.value)
        open(SearchKind.PROJECT, SearchTarget.ProjectTarget("p1"))
        assertEquals(RailView.PROJECTS to "p1", rail.value to projectId.value)
        open(SearchKind.VAULT_NOTE, SearchTarget.VaultNoteTarget("v1", "n1"))
        assertEquals(VaultJump("v1", "n1"), jump.value)
        assertEquals(RailView.VAULT, rail.value)
        // Every successful open appends the location it opens, so the failed first call adds
        // nothing and the five later opens give five entries; the task hit counts as PROJECTS
        // because its task sits in p1.
        assertEquals(
            listOf(RailView.PROJECTS, RailView.NOTES, RailView.NOTES, RailView.PROJECTS, RailView.VAULT),
            backStack.map { it.rail },
        )
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aSpaceTypedInTheSearchOverlayStaysInTheQuery() = runComposeUiTest {
        // Checks that a space typed into the overlay's field goes into the query rather than
        // closing the overlay.
        val showSearch = mutableStateOf(true)
        // SearchOverlay requires a hub; its token lambdas give only an empty string or null, and
        // its final lambda throws if it is ever called.
        val hub = VaultHub(
            VaultClient(HttpClient(CIO), "http://127.0.0.1:9", { "" }, { null }), VaultListRepository(db),
            SecretStoreVaultDeviceKeys(FileSecretStore(File(vault, "secrets"))), { false }, CoroutineScope(Job()),
        ) { error("no vault") }
        // The overlay is composed only while showSearch is true, so a space that closed it would
        // also remove the field.
        setContent { if (showSearch.value) SearchOverlay(Navigation(RailView.TASKS, showSearch), mutableStateOf(listOf(task("Pick tile samples"))), emptyList(), emptyList(), hub) {} }
        val field = onNode(hasSetTextAction())
        field.performTextInput("tile")
        field.performKeyInput { pressKey(Key.Spacebar) }
        waitForIdle()
        assertTrue(showSearch.value)
        field.performTextInput("samples")
        // Polls until the matching task's title appears among the results for the full query.
        waitUntil { onAllNodes(hasText("Pick tile samples")).fetchSemanticsNodes().isNotEmpty() }
    }
}
