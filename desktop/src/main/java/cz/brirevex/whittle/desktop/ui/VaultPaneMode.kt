package cz.brirevex.whittle.desktop.ui

/**
 * Title of a vault pane and the callback for moving an item out of it.
 */
class VaultPaneMode(
    val title: String,
    val onMoveOut: (String) -> Unit,
)
