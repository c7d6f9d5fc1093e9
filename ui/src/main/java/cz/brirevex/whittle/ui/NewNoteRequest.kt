package cz.brirevex.whittle.ui

/** Where a "new note" is created: the target folder (empty = vault root) and an optional project. */
data class NewNoteRequest(val folder: String = "", val projectId: String? = null)
