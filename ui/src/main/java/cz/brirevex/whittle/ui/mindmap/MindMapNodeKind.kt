package cz.brirevex.whittle.ui.mindmap

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus

/**
 * What a mind map node stands for — a free idea, or a reference to a
 * task or note.
 */
sealed interface MindMapNodeKind {
    /** The root of the tree. */
    data object Center : MindMapNodeKind

    /** Free text the user typed. */
    data class Idea(val text: String) : MindMapNodeKind

    /**
     * A node bound to a task. [task] is null when the reference is
     * dangling (see [isMissing]).
     */
    data class TaskRef(val taskId: String, val label: String?, val task: Task?) : MindMapNodeKind

    /** A node bound to a note. [note] is null when the reference is dangling. */
    data class NoteRef(val target: String, val label: String?, val note: Note?) : MindMapNodeKind

    /**
     * Only a reference whose target is null counts as missing. Center and Idea are never missing.
     */
    val isMissing: Boolean
        get() = (this is TaskRef && task == null) || (this is NoteRef && note == null)

    /**
     * False for a dangling TaskRef and for any status other than DONE.
     */
    val isDoneTask: Boolean
        get() = this is TaskRef && task?.status == TaskStatus.DONE
}
