package cz.brirevex.whittle.ui.mobile

/** One row of the flattened outline tree: its id, depth and whether it has children. */
internal data class OutlineRow(
    val id: String,
    val depth: Int,
    val hasChildren: Boolean,
)
