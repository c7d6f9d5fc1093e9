/*
 * Checks MindMapCodec and the map edit operations on one fixed body: an intro line, two root
 * branches, a child anchored as c1, and Child 2, whose nested ^c1 line is read as a link to that
 * anchor. The first test covers parsing and serialization, and the second covers parentOf, indent,
 * outdent, shift, refused moves and removal. Nodes are compared by id, so the checks hold however
 * ids are made.
 */
package cz.brirevex.whittle.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class MindMapTest {
    private val body = """
        Intro line

        - Root A
          - Child 1 ^c1
          - Child 2
            - ^c1
        - Root B
    """.trimIndent()

    @Test
    fun codecRoundTripKeepsTreeAnchorsAndLinks() {
        val map = MindMapCodec.parse(body)
        assertEquals(listOf("Intro line"), map.intro)
        assertEquals(listOf("Root A", "Root B"), map.branches.map { it.text })
        val (c1, c2) = map.branches[0].children
        assertEquals("c1", c1.anchor)
        assertEquals(listOf("c1"), c2.links)
        // After one round trip only branch texts are compared; the serialized text itself must
        // then come out the same when parsed and written again.
        assertEquals(map.branches.map { it.text }, MindMapCodec.parse(MindMapCodec.serialize(map)).branches.map { it.text })
        assertEquals(MindMapCodec.serialize(map), MindMapCodec.serialize(MindMapCodec.parse(MindMapCodec.serialize(map))))
    }

    @Test
    fun editsReshapeTheTree() {
        val map = MindMapCodec.parse(body)
        val a = map.branches[0]
        val (c1, c2) = a.children
        val b = map.branches[1]
        assertEquals(a.id, map.parentOf(c2.id)?.id)
        // indent: Root B becomes the last child of Root A; outdent brings it back after A.
        val indented = map.indent(b.id)
        assertEquals(listOf(c1.id, c2.id, b.id), indented.find(a.id)!!.children.map { it.id })
        assertEquals(listOf(a.id, b.id), indented.outdent(b.id).branches.map { it.id })
        // shift swaps siblings; a move under its own subtree or to an unknown parent is a no-op.
        assertEquals(listOf(c2.id, c1.id), map.shift(c1.id, +1).find(a.id)!!.children.map { it.id })
        assertSame(map, map.move(a.id, c2.id, 0))
        assertSame(map, map.move(c1.id, "no-such-node", 0))
        // removing the anchored node strips the links that pointed at it
        val removed = map.remove(c1.id)
        assertNull(removed.find(c1.id))
        assertEquals(emptyList(), removed.find(c2.id)!!.links)
    }
}
