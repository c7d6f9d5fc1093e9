/*
 * Tests note naming, note paths, the folder tree and the note detail screen. The first two tests
 * call pure helpers with literal paths. The third renders NoteDetailScreen from a MutableState
 * holding the note, with an onMove that swaps in the moved note. It checks that text typed into
 * the editor survives the change of path.
 */
package cz.brirevex.whittle.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.ui.mobile.NoteDetailScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class NotesTest {
    /**
     * A fixed instant keeps every note and folder stamp equal and the tests repeatable.
     */
    private val now = Instant.fromEpochSeconds(1_700_000_000)
    private fun note(path: String) = Note(path = path, title = path, rawMarkdown = "", updatedAt = now)

    @Test
    fun namesAndPathsAreSafeAndUnique() {
        // Slashes become dashes, runs of spaces shrink to one and the ends are trimmed; an
        // all-blank name falls back to "Untitled".
        assertEquals("a-b c", sanitizeNoteFileName("  a/b   c "))
        assertEquals("Untitled", sanitizeNoteFileName("  "))
        // "Idea.md" and "Idea 2.md" are taken in "W-x/", so the next free number is 3.
        assertEquals("W-x/Idea 3.md", uniqueNotePath(setOf("W-x/Idea.md", "W-x/Idea 2.md"), "Idea", "W-x/"))
        // Each segment is trimmed, empty segments are dropped and ":" becomes "-".
        assertEquals("Work/Docs-x", cleanFolderPath(" Work / /Docs:x "))

        // "Plan?" cleans to "Plan-", which already exists in Work/2024, so the new note gets " 2".
        // "Work" exists but "Work/2024" does not, so only that folder is reported missing.
        val plan = planNewNote("Plan?", "Work/2024", "p1", listOf(note("Work/2024/Plan-.md")), listOf(Folder("Work", now)), now)
        assertEquals("Work/2024/Plan- 2.md", plan.note.path)
        assertEquals("Plan- 2", plan.note.title)
        assertEquals("p1", plan.note.projectId)
        assertEquals(listOf("Work/2024"), plan.missingFolders.map { it.path })
    }

    @Test
    fun noteTreeNestsFoldersAndKeepsEmptyOnes() {
        val root = buildNoteTree(
            listOf(note("b/z.md"), note("A.md"), note("b/c/d.md")),
            listOf(Folder("empty/sub", now)),
        )
        // The empty folder comes from the Folder list alone; its "sub" child makes it a parent
        // even though no note lies under it.
        assertEquals(listOf("empty", "A.md", "b"), root.children.keys.toList())
        val d = root.children["b"]!!.children["c"]!!.children["d.md"]!!
        // A note node drops ".md" from its name but keeps it in its path.
        assertEquals("d" to "b/c/d.md", d.name to d.path)
        // Folder paths are full paths, with each parent listed before its child.
        assertEquals(listOf("empty", "empty/sub", "b", "b/c"), collectFolderPaths(root))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anUnsavedDraftStaysWithTheNoteItsScreenMoves() = runComposeUiTest {
        val shown = mutableStateOf(note("Archive/Idea.md").copy(rawMarkdown = "stored"))
        setContent {
            NoteDetailScreen(
                shown.value, onBack = {}, onSave = {}, onDelete = {}, startEditing = true, folderOptions = listOf("Archive"),
                onMove = { folder -> shown.value = movedNote(shown.value, folder, setOf(shown.value.path), now)!! },
            )
        }
        // The test types, opens More, chooses Move… and picks "/" for the root. The screen then
        // recomposes with the moved note "Idea.md", and the unsaved text must still be in the
        // field.
        onNode(hasSetTextAction()).performTextInput("unsaved ")
        onNodeWithContentDescription("More").performClick()
        onNodeWithText("Move…").performClick()
        onNodeWithText("/").performClick()
        waitForIdle()
        assertEquals("Idea.md", shown.value.path)
        onNode(hasSetTextAction()).assertTextContains("unsaved", substring = true)
    }
}
