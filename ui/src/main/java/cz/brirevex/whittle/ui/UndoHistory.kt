package cz.brirevex.whittle.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A minimal linear undo/redo stack over immutable snapshots of a state.
 *
 * [current] is a snapshot-state value, so reading it in composition re-renders when the
 * stack changes.
 */
class UndoHistory<T>(
    initial: T,
    /**
     * True when [new] continues the same edit as the current state (old); such a record replaces
     * the current state instead of adding an undo step, so one undo skips the whole group.
     */
    private val sameGroup: (old: T, new: T) -> Boolean = { _, _ -> false },
) {
    var current: T by mutableStateOf(initial)
        private set

    private val undoStack = mutableStateListOf<T>()
    private val redoStack = mutableStateListOf<T>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** Push a new state as the current one. No-op if unchanged; clears any redo branch. */
    fun record(state: T) {
        // Compares with ==, so T needs value equality; re-recording an equal state keeps the redo
        // branch.
        if (state == current) return
        // Only a record that follows another record joins its group; after an undo it starts a new step.
        if (undoStack.isNotEmpty() && redoStack.isEmpty() && sameGroup(current, state)) {
            current = state
            return
        }
        // Neither stack is bounded; each recorded change adds one entry.
        undoStack.add(current)
        redoStack.clear()
        current = state
    }

    /** Step back one snapshot, returning the restored (now current) state; null if nothing to undo. */
    fun undo(): T? {
        val previous = undoStack.removeLastOrNull() ?: return null
        // Example: after recording B then C from A, undo returns B and redo returns C.
        redoStack.add(current)
        current = previous
        return previous
    }

    /** Step forward one snapshot, returning the restored (now current) state; null if nothing to redo. */
    fun redo(): T? {
        val next = redoStack.removeLastOrNull() ?: return null
        undoStack.add(current)
        current = next
        return next
    }
}
