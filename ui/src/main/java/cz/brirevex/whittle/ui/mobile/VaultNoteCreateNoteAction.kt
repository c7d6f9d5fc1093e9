/*
 * Turns a vault note into a new-note plan using the current notes and folders, then passes the
 * plan to the create callback.
 */
package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.sync.vault.VaultNote
import cz.brirevex.whittle.ui.NewNotePlan
import cz.brirevex.whittle.ui.vault.toNewNote
import kotlin.time.Clock

internal class VaultNoteCreateNoteAction(
    private val onCreateNote: (NewNotePlan) -> Unit,
    private val notes: List<Note>,
    private val folders: List<Folder>,
) {
    suspend operator fun invoke(vaultNote: VaultNote) {
        // The timestamp is taken fresh on each call.
        onCreateNote(vaultNote.toNewNote(notes, folders, Clock.System.now()))
    }
}
