package cz.brirevex.whittle.desktop.ui

/**
 * What deleting a folder does to the notes filed under it:
 *  - [Move] re-files them into another folder,
 *  - [Cascade] deletes them outright.
 */
sealed class FolderDeleteAction {
    /**
     * Unlike projects, notes have no unassign option: they are either moved or deleted.
     */
    data class Move(val targetFolder: String) : FolderDeleteAction()
    data object Cascade : FolderDeleteAction()
}
