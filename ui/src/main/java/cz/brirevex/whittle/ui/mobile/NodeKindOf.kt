/*
 * Turns the task list, note list and mind-map state into one function object from a node id to its
 * MindMapNodeKind. It fits where a (String) -> MindMapNodeKind lambda is expected. Each call
 * forwards the stored values and the id to mindMapScreenKindOf.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.mindmap.MindMapNodeKind

private class NodeKindOf(tasks: List<Task>, notes: List<Note>, map: MutableState<MindMap>) :
    (String) -> MindMapNodeKind {
    private val tasks: List<Task>

    private val notes: List<Note>

    private val map: MutableState<MindMap>

    init {
        this.tasks = tasks
        this.notes = notes
        this.map = map
    }

    /**
     * tasks and notes are the lists given when this was built. map is kept as its state holder,
     * not as a snapshot of its value.
     */
    override fun invoke(id: String): MindMapNodeKind {
        return mindMapScreenKindOf(tasks, notes, map, id)
    }
}
