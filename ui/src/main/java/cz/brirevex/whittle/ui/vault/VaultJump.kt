package cz.brirevex.whittle.ui.vault

/** A note to open, identified by its [vaultId] and [noteId]. */
data class VaultJump(val vaultId: String, val noteId: String)
