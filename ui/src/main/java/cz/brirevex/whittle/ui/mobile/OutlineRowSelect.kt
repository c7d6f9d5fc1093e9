package cz.brirevex.whittle.ui.mobile

import androidx.compose.ui.geometry.Offset

/**
 * Tap callback for a single [OutlineRow]; selects the row by id.
 */
internal class OutlineRowSelect(
    private val onSelect: (String) -> Unit,
    private val row: OutlineRow,
) : (Offset) -> Unit {
    /**
     * The tap position is ignored; only the row id is reported.
     */
    override fun invoke(p: Offset) = onSelect(row.id)
}
