package cz.brirevex.whittle.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import cz.brirevex.whittle.core.model.Task

/**
 * Per-screen interaction state shared by inline-expanded task rows: which rows are expanded and
 * which parents have their subtasks collapsed.
 *
 * The maps mutate in place — [isExpanded]/[areSubtasksCollapsed] are read during composition, so a
 * toggle or [setAll] recomposes every row keyed by the same id.
 */
@Stable
class TaskRowState(
    // In-place description editing handler.
    val onUpdateDescription: (Task, String) -> Unit,
) {
    /**
     * Absent means collapsed. Entries are never removed, so the map keeps one entry per id ever
     * toggled or passed to setAll.
     */
    private val expanded = mutableStateMapOf<String, Boolean>()

    /**
     * *Collapsed* subtask sets, keyed by parent-task id. Storing *collapsed* (rather than *expanded*)
     * makes the default "everything shown" without pre-populating anything.
     */
    private val subtasksCollapsed = mutableStateMapOf<String, Boolean>()

    fun areSubtasksCollapsed(id: String): Boolean = subtasksCollapsed[id] == true

    /**
     * Toggling back stores false rather than removing the key; reads treat false and absent alike.
     */
    fun toggleSubtasks(id: String) { subtasksCollapsed[id] = !areSubtasksCollapsed(id) }

    /**
     * Reads the backing map so a composable showing a task tree recomposes when a row is toggled.
     * Default `false` (collapsed) when unset.
     */
    fun isExpanded(id: String): Boolean = expanded[id] == true

    /** Flip one task's expansion. */
    fun toggle(id: String) {
        expanded[id] = !isExpanded(id)
    }

    /** Force every task in [ids] to [value] in one pass — the collapse/expand-all affordance. */
    fun setAll(ids: Collection<String>, value: Boolean) {
        // Ids outside the collection keep their state; an empty collection changes nothing.
        ids.forEach { expanded[it] = value }
    }
}
