package cz.brirevex.whittle.ui.vault

/**
 * The actions offered on the notes of an open vault. [moveOut] moves a note out of
 * the vault; [moveToOtherVault] moves it into a different vault and is null when
 * that action is not offered. [openPath] names a note to open; [onOpened] is called
 * once it has been opened.
 */
class VaultNoteActions(
    val moveOut: (notePath: String) -> Unit,
    val moveToOtherVault: ((notePath: String) -> Unit)?,
    val openPath: String? = null,
    val onOpened: () -> Unit = {},
)
