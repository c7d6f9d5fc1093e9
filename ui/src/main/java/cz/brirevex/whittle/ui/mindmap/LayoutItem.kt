/*
 * Holds one node's size and mutable placement while layout runs; span, mainPos and crossPos start
 * at zero and are filled in afterwards.
 */
package cz.brirevex.whittle.ui.mindmap

/**
 * Node during layout. [main] is its size along the growth direction, [cross] its size across it;
 * each subtree takes its own slot across, so separate subtrees never overlap.
 * Collapsed nodes have no children, they carry only how many they hide (`hidden`).
 */
internal class LayoutItem(horizontal: Boolean, val id: String, val parentId: String?, val depth: Int, size: Pair<Float, Float>, val hidden: Int) {
    /**
     * Horizontal growth maps width to main and height to cross; vertical growth swaps them.
     */
    val main: Float = if (horizontal) size.first else size.second
    val cross: Float = if (horizontal) size.second else size.first
    var children: List<LayoutItem> = emptyList()
    var span = 0f
    var mainPos = 0f
    var crossPos = 0f
}
