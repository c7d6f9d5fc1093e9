/*
 * Bundles the inputs of mindMapScreenLabelOf into a function object that turns a node id into its
 * display label. Those inputs are the optional map note, a fallback label, the task and note lists
 * and the mind-map state. The constructor only stores them. Every invoke passes them to that
 * function in the same order, with the id last, so this object holds no logic of its own.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task

private class NodeLabelOf(
    mapNote: Note?,
    emptyLabel: String,
    tasks: List<Task>,
    notes: List<Note>,
    map: MutableState<MindMap>,
) : (String) -> String {
    /**
     * May be null. It is passed along as is, together with emptyLabel, for mindMapScreenLabelOf to
     * use.
     */
    private val mapNote: Note?

    private val emptyLabel: String

    private val tasks: List<Task>

    private val notes: List<Note>

    private val map: MutableState<MindMap>

    init {
        this.mapNote = mapNote
        this.emptyLabel = emptyLabel
        this.tasks = tasks
        this.notes = notes
        this.map = map
    }

    /**
     * Delegates with the lists captured at construction. Rebuild this object when tasks or notes
     * change.
     */
    override fun invoke(id: String): String {
        return mindMapScreenLabelOf(mapNote, emptyLabel, tasks, notes, map, id)
    }
}
