/*
 * Lays a mind map out as a tidy tree. It builds a LayoutItem tree that skips the descendants of
 * collapsed nodes, then measures each subtree's cross-axis span bottom-up, then places nodes
 * top-down, with each subtree getting its own cross-axis slot. Finally it flattens the tree into
 * PlacedNode boxes. Positions are worked out along abstract main and cross axes, and only
 * collectItems maps them to x and y for the chosen direction.
 */
package cz.brirevex.whittle.ui.mindmap

import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.MindMapNode

/** ID of the centre in [layoutMindMap]. */
const val MIND_MAP_CENTER_ID = ""

/**
 * Tidy-tree layout of a mind map into coordinates – each branch in its own row,
 * so they never overlap. Pure maths, no UI.
 *
 * @param centerSize size of the centre node; [sizeOf] gives the size of each branch node.
 * @param collapsed ids of collapsed nodes – their descendants are hidden from the drawing.
 * @param direction which way the map grows outward from the centre.
 * @param levelGap distance between adjacent depths (along the growth).
 * @param siblingGap distance between sibling rows.
 * @param padding map margin.
 */
fun layoutMindMap(
    map: MindMap,
    centerSize: Pair<Float, Float>,
    sizeOf: (MindMapNode) -> Pair<Float, Float>,
    collapsed: Set<String> = emptySet(),
    direction: MindMapDirection = MindMapDirection.RIGHT,
    levelGap: Float = 48f,
    siblingGap: Float = 12f,
    padding: Float = 24f,
): MindMapLayout {
    val horizontal = direction == MindMapDirection.RIGHT
    // The centre is the root item at depth 0 with no parent. It takes its size from centerSize
    // instead of sizeOf.
    val root = LayoutItem(horizontal, MIND_MAP_CENTER_ID, null, 0, centerSize, hidden = 0)
    root.children = map.branches.map { buildLayoutItem(it, MIND_MAP_CENTER_ID, 1, collapsed, sizeOf, horizontal) }
    // Measuring must come first, because placeItem divides each slot using the spans it stores.
    measureItem(root, siblingGap)
    placeItem(root, padding, padding, siblingGap, levelGap)

    val placed = ArrayList<PlacedNode>()
    collectItems(root, placed, horizontal)
    // The canvas reaches to the farthest box edge plus the padding, so the margin is equal on all
    // sides.
    val width = (placed.maxOfOrNull { it.box.right } ?: 0f) + padding
    val height = (placed.maxOfOrNull { it.box.bottom } ?: 0f) + padding
    return MindMapLayout(placed, width, height)
}

private fun buildLayoutItem(node: MindMapNode, parentId: String?, depth: Int, collapsed: Set<String>, sizeOf: (MindMapNode) -> Pair<Float, Float>, horizontal: Boolean): LayoutItem {
    // A collapsed id on a node with no children is treated as expanded, so hidden stays 0.
    val isCollapsed = node.id in collapsed && node.children.isNotEmpty()
    val item = LayoutItem(
        horizontal, node.id, parentId, depth, sizeOf(node),
        hidden = if (isCollapsed) node.children.size else 0,
    )
    if (!isCollapsed) {
        item.children = node.children.map { buildLayoutItem(it, node.id, depth + 1, collapsed, sizeOf, horizontal) }
    }
    return item
}

/** Computes [LayoutItem.span] = how far the subtree spreads across, at least [LayoutItem.cross]. */
private fun measureItem(item: LayoutItem, siblingGap: Float): Float {
    // The span is the children's spans plus one gap between each pair. For example, children of 30
    // and 20 with gap 12 give 62, and a leaf gives 0, so its span is just its own cross size.
    val childrenSpan = item.children.sumOf { measureItem(it, siblingGap).toDouble() }.toFloat() +
        siblingGap * (item.children.size - 1).coerceAtLeast(0)
    item.span = maxOf(item.cross, childrenSpan)
    return item.span
}

/**
 * Places [item] at [mainPos] along the growth; its subtree occupies the cross range starting at [crossStart].
 * Children are packed over its subtree area ([LayoutItem.span]); the node itself is centred between its first and last child.
 */
private fun placeItem(item: LayoutItem, mainPos: Float, crossStart: Float, siblingGap: Float, levelGap: Float) {
    item.mainPos = mainPos
    if (item.children.isEmpty()) {
        item.crossPos = crossStart + (item.span - item.cross) / 2
        return
    }
    val childrenSpan = item.children.sumOf { it.span.toDouble() }.toFloat() +
        siblingGap * (item.children.size - 1)
    // When the node itself is wider across than its children, the children are centred inside its
    // span.
    var childCross = crossStart + (item.span - childrenSpan) / 2
    for (child in item.children) {
        // Each child depth starts one levelGap past the far edge of its parent along the growth.
        placeItem(child, mainPos + item.main + levelGap, childCross, siblingGap, levelGap)
        childCross += child.span + siblingGap
    }
    val first = item.children.first()
    val last = item.children.last()
    // The midpoint between the centres of the first and last child. For example, child centres at
    // 15 and 52 give 33.5, so a node 40 across starts at 13.5.
    val center = (first.crossPos + first.cross / 2 + last.crossPos + last.cross / 2) / 2
    // keep the node within its own slot so it can't overlap a sibling's subtree
    val upper = maxOf(crossStart, crossStart + item.span - item.cross)
    // A leaf is centred in its own span. A parent is clamped into the range [crossStart,
    // crossStart + span - cross] of its slot.
    item.crossPos = (center - item.cross / 2).coerceIn(crossStart, upper)
}

private fun collectItems(item: LayoutItem, into: MutableList<PlacedNode>, horizontal: Boolean) {
    // When the layout is horizontal, the main axis becomes x. Otherwise the two axes swap, so the
    // same tree grows downward.
    val box = if (horizontal) NodeBox(item.mainPos, item.crossPos, item.main, item.cross)
    else NodeBox(item.crossPos, item.mainPos, item.cross, item.main)
    into += PlacedNode(item.id, box, item.parentId, item.depth, item.hidden)
    // Parents are added before their children, depth-first, so the list follows the outline order.
    item.children.forEach { collectItems(it, into, horizontal) }
}
