package cz.brirevex.whittle.ui.mobile

import androidx.compose.ui.geometry.Offset

/**
 * Long-press callback for a single [OutlineRow]; reports the row's id.
 */
internal class OutlineRowLongPress(
    private val onLongPress: (String) -> Unit,
    private val row: OutlineRow,
) : (Offset) -> Unit {
    /**
     * The press position is ignored; only the row id is reported.
     */
    override fun invoke(p: Offset) = onLongPress(row.id)
}
