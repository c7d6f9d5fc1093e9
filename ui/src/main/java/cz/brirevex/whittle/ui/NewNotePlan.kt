package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note

/**
 * One pass of the "new note" flow: the note to open plus the [missingFolders] that must
 * exist before its file can be written.
 */
class NewNotePlan(
    val note: Note,
    val missingFolders: List<Folder>,
)
