package cz.brirevex.whittle.core.model

/**
 * A link to either a task (by id) or a note (by target), with an optional label.
 */
sealed interface LinkOnly {
    data class ToTask(val taskId: String, val label: String?) : LinkOnly
    /**
     * Equality includes label, so same target with different labels differs.
     */
    data class ToNote(val target: String, val label: String?) : LinkOnly
}
