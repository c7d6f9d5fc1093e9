/*
 * Tests layoutMindMap on a small two-branch map, using a 100 by 40 centre and 80 by 20 for every
 * other node.
 */
package cz.brirevex.whittle.ui.mindmap

import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.MindMapNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class MindMapLayoutTest {
    private val map = MindMap(
        listOf(
            MindMapNode("1", "a", listOf(MindMapNode("2", "a1"), MindMapNode("3", "a2"))),
            MindMapNode("4", "b", listOf(MindMapNode("5", "b1"))),
        ),
    )

    @Test
    fun tidyTreeGrowsRightWithoutOverlapAndCountsCollapsedChildren() {
        val layout = layoutMindMap(map, 100f to 40f, { 80f to 20f }, collapsed = setOf("4"))
        // The centre node has the empty id and comes first. Collapsing "4" leaves out its child
        // "5" and reports it as one hidden child.
        assertEquals(listOf("", "1", "2", "3", "4"), layout.nodes.map { it.id })
        assertEquals(1, layout.get("4")!!.hiddenChildren)
        val boxes = layout.nodes.map { it.box }
        // Every pair of boxes is checked, so any overlap fails the test.
        for (i in boxes.indices) for (j in i + 1 until boxes.size) assertFalse(boxes[i].overlaps(boxes[j]))
        // Depth 1 sits one centre width + level gap right of the padded centre; siblings are centred on the parent.
        assertEquals(24f + 100f + 48f, layout.get("1")!!.box.x)
        val a = layout.get("1")!!.box
        assertEquals(a.centerY, (layout.get("2")!!.box.centerY + layout.get("3")!!.box.centerY) / 2)
        assertEquals("2", layout.nodeAt(layout.get("2")!!.box.centerX, layout.get("2")!!.box.centerY)!!.id)
        assertNull(layout.nodeAt(-1f, -1f))
        // The width is the rightmost box edge plus the same 24 of padding.
        assertEquals(layout.nodes.maxOf { it.box.right } + 24f, layout.width)
    }

    @Test
    fun downwardLayoutSwapsTheAxes() {
        val layout = layoutMindMap(map, 100f to 40f, { 80f to 20f }, direction = MindMapDirection.DOWN)
        // Downward, the depth offset uses the centre height 40 instead of the width 100. Nodes at
        // equal depth share a y.
        assertEquals(24f + 40f + 48f, layout.get("1")!!.box.y)
        assertEquals(layout.get("2")!!.box.y, layout.get("5")!!.box.y)
    }
}
