package cz.brirevex.whittle.ui.mobile

/**
 * Collapse-toggle callback for a single [OutlineRow]; reports the row's id.
 */
internal class OutlineRowToggleCollapse(
    private val onToggleCollapse: (String) -> Unit,
    private val row: OutlineRow,
) : () -> Unit {
    /**
     * Reports the id of the row given at construction.
     */
    override fun invoke() = onToggleCollapse(row.id)
}
