/*
 * Hands a note to the caller's move-out step, then deletes that note from the vault by its id.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultNote

suspend fun moveOutAndDelete(
    onMoveOut: suspend (VaultNote) -> Unit,
    note: VaultNote,
    vault: VaultController,
) {
    onMoveOut(note)
    // Reached only after onMoveOut returns normally, so a throw from it skips the delete.
    vault.delete(note.id)
}
