/*
 * Drives a MindMapEditorState end to end against an in-memory SQLite database and a temporary
 * vault folder, checking the Markdown each edit writes back to the note. openMap creates the map
 * note and builds an editor whose onSave upserts synchronously, so after every edit call the
 * stored text can be read with body or findByPath. Map views go through viewStore into the views
 * HashMap, which every editor in a test shares, so a second editor sees the zoom and pan the first
 * one saved. The type helper chains an add call with finishEditing and hands back the new node's
 * id.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.ui.geometry.Offset
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import cz.brirevex.whittle.core.model.MindMapCodec
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.createWhittleDatabase
import cz.brirevex.whittle.ui.mindmap.MIND_MAP_CENTER_ID
import cz.brirevex.whittle.ui.mindmap.MapViewStore
import cz.brirevex.whittle.ui.mindmap.layoutMindMap
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest

class MindMapEditorTest {
    /**
     * Each test gets its own folder, and cleanUp deletes it afterwards so note files do not pile
     * up.
     */
    private val vault: File = Files.createTempDirectory("whittle-maps").toFile()
    /**
     * The schema is created on the raw driver before the database wrapper is built over it; an
     * in-memory driver starts empty, so each test begins with no notes or folders.
     */
    private val db: WhittleDatabase = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).let {
        WhittleDatabase.Schema.create(it)
        createWhittleDatabase(it)
    }
    private val notes = NoteRepository(db, VaultFileStore { vault })
    private val folders = FolderRepository(db)
    private val views = HashMap<String, String>()
    /**
     * Reading is a plain map lookup; writing null removes the key instead of storing it, so a
     * cleared view leaves no entry behind.
     */
    private val viewStore = MapViewStore.of(views::get) { key, value -> if (value == null) views.remove(key) else views[key] = value }

    @AfterTest
    fun cleanUp() {
        vault.deleteRecursively()
    }

    private suspend fun openMap(title: String): MindMapEditorState {
        // The fixed instant makes the note's timestamps the same on every run; the path comes from
        // the title, as the first test's path check shows.
        val note = createMindMap(title, null, null, emptyList(), emptyList(), notes, folders, Instant.parse("2026-03-02T09:00:00Z"))
        // The editor starts from the note read back from the repository, not the object
        // createMindMap returned; runBlocking makes each save finish before the edit call returns,
        // which the body checks depend on.
        return MindMapEditorState(notes.findByPath(note.path)!!, isAlive = { true }, onSave = { runBlocking { notes.upsert(it) } }, viewStore)
    }

    /**
     * A null id from the add call throws before finishEditing runs; save = true makes each label
     * reach the stored note at once.
     */
    private fun MindMapEditorState.type(id: String?, text: String) = id!!.also { finishEditing(it, text, save = true) }

    private suspend fun body(path: String) = notes.findByPath(path)!!.rawMarkdown

    @Test
    fun mapIsEditedSavedAndReadBackWithItsView() = runTest {
        val editor = openMap("Plan")
        assertEquals("Mind maps/Plan.md", editor.path)
        val goals = editor.type(editor.addChild(MIND_MAP_CENTER_ID), "Goals")
        val tasks = editor.type(editor.addSibling(goals), "Tasks")
        val ideas = editor.type(editor.addSibling(tasks), "Ideas")
        val ship = editor.type(editor.addChild(goals), "Ship")
        val test = editor.type(editor.addSibling(ship), "Test")
        // Ideas dragged onto Tasks becomes its child; Test indents under Ship.
        val layout = layoutMindMap(editor.map.value, 80f to 30f, { 60f to 20f })
        val target = layout.get(tasks)!!.box
        editor.drop(ideas, target.centerX, target.centerY, layout)
        editor.indent(test)
        editor.link(tasks, "[[task:t1|Buy milk]]")
        editor.toggleParentLink(tasks, test)

        // Goals and Tasks are roots, the link replaced Tasks' label, Test carries the anchor ^n1,
        // and toggleParentLink adds a second entry under Tasks that refers to Test by that anchor.
        val expected = "- Goals\n  - Ship\n    - Test ^n1\n- [[task:t1|Buy milk]]\n  - Ideas\n  - ^n1\n"
        val saved = notes.findByPath(editor.path)!!
        assertEquals(expected, saved.rawMarkdown)
        // Parsing and serializing again must give the same text, so the saved form survives a
        // round trip unchanged.
        assertEquals(expected, MindMapCodec.serialize(MindMapCodec.parse(saved.rawMarkdown)))
        assertTrue(saved.isMindMap && "t1" in saved.linkedTaskIds)
        // The file on disk opens with front matter holding the title and the mindmap type, ahead
        // of the list.
        assertTrue(File(vault, editor.path).readText().startsWith("---\ntitle: Plan\ntype: mindmap\n---"))

        // The view rests 400 ms, then is stored per map and restored when the map opens again.
        editor.zoomBy(2f, Offset(100f, 50f))
        editor.saveView()
        val reopened = MindMapEditorState(saved, { true }, {}, viewStore)
        assertEquals(2f, reopened.zoom.value)
        // Zooming by 2 about (100, 50) keeps that point fixed: pan = point − point × zoom = (100 −
        // 200, 50 − 100) = (−100, −50).
        assertEquals(Offset(-100f, -50f), reopened.pan.value)
    }

    @Test
    fun deletingTheLastNodeIsUndone() = runTest {
        val editor = openMap("Solo")
        val only = editor.type(editor.addChild(MIND_MAP_CENTER_ID), "Only")
        editor.delete(only)
        // Deleting the only node leaves an empty body, not an empty list item.
        assertEquals("", body(editor.path))
        editor.undo()
        // Undo restores both the stored Markdown and the node under its old id.
        assertEquals("- Only\n", body(editor.path))
        assertEquals("Only", editor.map.value.find(only)?.text)
    }
}
