/*
 * Tests that UndoHistory walks recorded snapshots back and forth, drops redo on a new record, and
 * merges grouped edits into one step.
 */
package cz.brirevex.whittle.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class UndoHistoryTest {
    @Test
    fun undoRedoWalkTheSnapshotsAndANewRecordDropsRedo() {
        val h = UndoHistory("a")
        // The repeated "b" adds no step: the undos go to "b", then "a", then nothing.
        h.record("b"); h.record("b"); h.record("c")
        assertEquals("b", h.undo())
        assertEquals("a", h.undo())
        // Undo at the first snapshot returns null.
        assertNull(h.undo())
        assertEquals("b", h.redo())
        h.record("x")
        assertFalse(h.canRedo)
        assertEquals("b", h.undo())
    }

    @Test
    fun editsOfOneGroupUndoAsOneStep() {
        // Typing that only extends the text joins the previous step.
        val h = UndoHistory("", sameGroup = { old, new -> new.startsWith(old) })
        h.record("h"); h.record("he"); h.record("hel")
        h.record("X")
        assertEquals("hel", h.undo())
        assertEquals("", h.undo())
        // After an undo the next record is a step of its own.
        h.record("q")
        assertEquals("", h.undo())
    }
}
