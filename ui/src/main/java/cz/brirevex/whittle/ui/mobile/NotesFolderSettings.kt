package cz.brirevex.whittle.ui.mobile

/**
 * Notes-folder settings: the chosen folder's name, whether it is unavailable,
 * and the picker actions.
 */
class NotesFolderSettings(
    val folderName: String?,
    val unavailable: Boolean,
    val onChoose: () -> Unit,
    val onUseAppStorage: () -> Unit,
)
