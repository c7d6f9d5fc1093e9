package cz.brirevex.whittle.desktop.ui

/**
 * What deleting a project does to the tasks filed under it:
 *  - [Move] re-files them into another project,
 *  - [Unassign] clears their project,
 *  - [Cascade] deletes them outright.
 */
sealed class DeleteProjectAction {
    /**
     * Only this variant carries data. The other two are singletons.
     */
    data class Move(val targetProjectId: String) : DeleteProjectAction()
    data object Unassign : DeleteProjectAction()
    data object Cascade : DeleteProjectAction()
}
