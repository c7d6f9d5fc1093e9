package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.core.model.Note

/** Which action dialog, if any, is open over the note list. */
private sealed interface NoteListDialog {
    /**
     * Each case keeps the target it acts on, and data equality compares cases by that target
     * alone.
     */
    data class Rename(val note: Note) : NoteListDialog
    data class Move(val note: Note) : NoteListDialog
    data class SetProject(val note: Note) : NoteListDialog
    data class Delete(val note: Note) : NoteListDialog
    data class NewFolder(val parent: String) : NoteListDialog

    /** Confirming deletion of [folder], which holds [noteCount] notes. */
    data class DeleteFolder(val folder: String, val noteCount: Int) : NoteListDialog

    /** Choosing where to move the notes out of [folder]. */
    data class MoveFolderNotes(val folder: String) : NoteListDialog
}
