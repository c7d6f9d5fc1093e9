/*
 * Holds the placed nodes with the map's extent and indexes them by id once, at construction, for
 * lookups.
 */
package cz.brirevex.whittle.ui.mindmap

/** Computed geometry of the map – data only, ready for drawing and hit-testing in any coordinates. */
data class MindMapLayout(
    val nodes: List<PlacedNode>,
    /** Extent of the whole map (including padding). */
    val width: Float,
    val height: Float,
) {
    /**
     * When ids repeat, the last node with that id wins.
     */
    private val byId = nodes.associateBy { it.id }

    fun get(id: String): PlacedNode? = byId[id]

    /** The top-most node under point (x, y) – later-drawn means above; null if on empty canvas. */
    fun nodeAt(x: Float, y: Float): PlacedNode? =
        nodes.lastOrNull { it.box.contains(x, y) }
}
