/*
 * Holds a rectangle as an origin and size, and derives its edges and centre for point hit-testing
 * and box intersection.
 */
package cz.brirevex.whittle.ui.mindmap

/** The rectangle a node occupies, in canvas coordinates. */
data class NodeBox(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height
    val centerX: Float get() = x + width / 2f
    val centerY: Float get() = y + height / 2f

    /**
     * Both ranges include their ends, so a point exactly on the border counts as inside.
     */
    fun contains(px: Float, py: Float): Boolean =
        px in x..right && py in y..bottom

    /**
     * The comparisons are strict, so two boxes that only share an edge do not overlap.
     */
    fun overlaps(other: NodeBox): Boolean =
        x < other.right && other.x < right && y < other.bottom && other.y < bottom
}
