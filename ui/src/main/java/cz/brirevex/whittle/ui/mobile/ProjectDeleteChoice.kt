package cz.brirevex.whittle.ui.mobile

/** What to do with a project's tasks when it's deleted. */
sealed interface ProjectDeleteChoice {
    /**
     * Moves the deleted project's tasks to the project with this id.
     */
    data class Move(val targetProjectId: String) : ProjectDeleteChoice
    data object Unassign : ProjectDeleteChoice
    data object Cascade : ProjectDeleteChoice
}
