package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.core.model.Note

/** What the note list can do to a row. */
class NoteListActions(
    val onRename: (Note, String) -> Unit = { _, _ -> },
    val onMove: (Note, String) -> Unit = { _, _ -> },
    val onSetProject: (Note, String?) -> Unit = { _, _ -> },
    val onDelete: (Note) -> Unit = {},
    val onNewNoteIn: (String) -> Unit = {},
    val onNewFolder: (String) -> Unit = {},
    val onDeleteFolder: (String, String?) -> Unit = { _, _ -> },
)
