package cz.brirevex.whittle.ui.mindmap

/**
 * One node after layout: where it sits, which node it hangs off
 * ([parentId], null when it has none), its depth in the tree and how
 * many of its children are hidden.
 */
data class PlacedNode(
    val id: String,
    val box: NodeBox,
    val parentId: String?,
    val depth: Int,
    val hiddenChildren: Int,
)
