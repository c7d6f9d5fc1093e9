package cz.brirevex.whittle.core.model

/**
 * The whole mind map: a tree of [branches] plus the free-floating
 * [intro] lines that sit above it. The root level is just [branches],
 * because the Markdown map has no single root — every top-level bullet
 * is a sibling of the others.
 *
 * All structural edits return a new map; the model is immutable. Edits
 * that do not apply (unknown id, or a move that would create a cycle)
 * return the map unchanged rather than throwing.
 */
data class MindMap(
    val branches: List<MindMapNode> = emptyList(),
    val intro: List<String> = emptyList(),
) {

    /** The node with [id], or null. */
    fun find(id: String): MindMapNode? = branches.findIn(id)

    /** The parent of [id], or null when [id] is a top-level branch (or unknown). */
    fun parentOf(id: String): MindMapNode? = branches.parentIn(id, null)

    /** The sibling list that [id] lives in — its parent's children, or [branches] at the root. */
    fun siblingsOf(id: String): List<MindMapNode> = parentOf(id)?.children ?: branches

    /** Every node in the map, depth-first in document order. */
    fun allNodes(): List<MindMapNode> = branches.flatMap { it.flatten() }

    /**
     * A fresh bullet id: one more than the largest numeric id in [allNodes],
     * so a new bullet can't collide with an existing numeric id.
     */
    fun newId(): String {
        // Non-numeric ids are ignored, and an empty map yields "1". For example, ids "3", "7" and
        // "a" give "8".
        val max = allNodes().mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0
        return (max + 1).toString()
    }

    // --- edits --------------------------------------------------------------

    /** Rename node [id]. */
    fun rename(id: String, text: String): MindMap =
        mapNodes { if (it.id == id) it.copy(text = text) else it }

    /** Append [node] as the last child of [parentId], or last top-level branch when null. */
    fun addChild(parentId: String?, node: MindMapNode): MindMap =
        insert(parentId, Int.MAX_VALUE, node)

    /** Insert [node] directly after the sibling [siblingId], keeping its parent. */
    fun addSiblingAfter(siblingId: String, node: MindMapNode): MindMap {
        val parentId = parentOf(siblingId)?.id
        val index = siblingsOf(siblingId).indexOfFirst { it.id == siblingId }
        // An unknown sibling leaves the map unchanged.
        if (index < 0) return this
        return insert(parentId, index + 1, node)
    }

    /**
     * Remove node [id] and its whole subtree. Links to the anchors of any
     * removed node are stripped from the remaining nodes, so the map never
     * points at nothing.
     */
    fun remove(id: String): MindMap {
        val gone = find(id)?.let { node ->
            node.flatten().mapNotNull { it.anchor }.toSet()
        } ?: emptySet()
        val withoutNode = copy(branches = branches.without(id))
        // When no anchors were removed, the second full pass over the tree is skipped.
        if (gone.isEmpty()) return withoutNode
        return withoutNode.mapNodes { it.copy(links = it.links - gone) }
    }

    // --- cross-links --------------------------------------------------------

    /**
     * Attach node [childId] to parent [parentId] as a *link*. [childId] keeps
     * its own tree position; it just gains [parentId] as a second parent by
     * acquiring an anchor and listing that anchor in [parentId]'s `links`.
     *
     * Cycle safety: a link may not make a node its own ancestor, so
     * [childId] must not be an ancestor of [parentId] in the tree.
     *
     * Anchor: a node with no anchor yet is given a fresh `n<k>` anchor the
     * first time something links to it. Returns the map unchanged if the ids
     * are unknown or equal, if [childId] is already a tree child of
     * [parentId], if it is already linked, or if the link would close a cycle.
     */
    fun linkParent(parentId: String, childId: String): MindMap {
        find(parentId) ?: return this
        val child = find(childId) ?: return this
        // An existing tree child is already a child, so a link would only duplicate that edge.
        if (parentId == childId || parentOf(childId)?.id == parentId) return this
        // childId being an ancestor of parentId (tree walk) would close a cycle.
        if (child.flatten().any { it.id == parentId }) return this

        // Only a child that already has an anchor can already be linked. A freshly made anchor
        // never passes the next check.
        val anchor = child.anchor ?: newAnchor()
        if (find(parentId)?.links?.contains(anchor) == true) return this    // already linked
        return mapNodes {
            when (it.id) {
                childId -> it.copy(anchor = anchor)
                parentId -> it.copy(links = it.links + anchor)
                else -> it
            }
        }
    }

    /**
     * Remove the link from [parentId] to [childId]. Drops [childId]'s anchor
     * too once nothing else links to it. Returns the map unchanged if
     * [childId] is unknown or has no anchor.
     */
    fun unlinkParent(parentId: String, childId: String): MindMap {
        val child = find(childId) ?: return this
        val anchor = child.anchor ?: return this
        val unlinked = mapNodes {
            if (it.id == parentId) it.copy(links = it.links - anchor) else it
        }
        // Anchor no longer referenced anywhere → drop it from the child.
        val stillLinked = unlinked.allNodes().any { anchor in it.links }
        // This checks every node, so links from other parents keep the anchor alive.
        return if (stillLinked) unlinked
        else unlinked.mapNodes { if (it.id == childId) it.copy(anchor = null) else it }
    }

    /**
     * Every cross-link as a (parentId, childId) edge, for the renderers to
     * draw beyond the tree. The parent owns the `links` list; each anchor in it
     * resolves to the node carrying that anchor. Links whose anchor is carried
     * by no node are skipped.
     */
    fun extraEdges(): List<Pair<String, String>> {
        // With duplicate anchors, associateBy keeps the last node in document order.
        val byAnchor = allNodes().filter { it.anchor != null }.associateBy { it.anchor!! }
        return allNodes().flatMap { parent ->
            parent.links.mapNotNull { anchor ->
                byAnchor[anchor]?.let { child -> parent.id to child.id }
            }
        }
    }

    /** A fresh anchor name (`n1`, `n2`, …) not already present on any node. */
    private fun newAnchor(): String {
        val used = allNodes().mapNotNull { it.anchor }.toSet()
        // Starting at the count of used anchors usually lands on a free name at once. For example,
        // with used {n1, n3} it tries n3, which is taken, then returns n4. The loop always ends
        // because the used set is finite.
        var n = used.size + 1
        while ("n$n" in used) n++
        return "n$n"
    }

    /**
     * Move node [id] to be [newParentId]'s child at [index] (clamped into
     * range; null parent = top level). Returns the map unchanged if the target parent is unknown or
     * target parent lies inside the moved subtree — you cannot reparent
     * a node beneath itself.
     */
    fun move(id: String, newParentId: String?, index: Int): MindMap {
        val node = find(id) ?: return this
        if (newParentId != null) {
            // A null parent skips the cycle checks, since the top level cannot lie inside the
            // moved subtree.
            if (newParentId == id) return this
            if (find(newParentId) == null) return this   // unknown parent: unchanged, not deleted
            if (node.flatten().any { it.id == newParentId }) return this   // would create a cycle
        }
        // The target index counts positions after the node is detached. For example, when [a, b,
        // c] shifts b by +1, it detaches to [a, c], then inserts at 2 to give [a, c, b].
        val detached = copy(branches = branches.without(id))
        return detached.insert(newParentId, index, node)
    }

    /**
     * Step node [id] up or down within its own siblings by [delta] (−1 up,
     * +1 down). No-op at the ends of the list.
     */
    fun shift(id: String, delta: Int): MindMap {
        val siblings = siblingsOf(id)
        val from = siblings.indexOfFirst { it.id == id }
        val to = from + delta
        // from < 0 means the id is unknown, and the other bounds make the ends of the list no-ops.
        if (from < 0 || to < 0 || to >= siblings.size) return this
        val parent = parentOf(id)
        return move(id, parent?.id, to)
    }

    /** Demote node [id] to be the last child of its previous sibling. No-op if it has none. */
    fun indent(id: String): MindMap {
        val siblings = siblingsOf(id)
        val index = siblings.indexOfFirst { it.id == id }
        // Index 0 has no previous sibling, and −1 means the id is unknown.
        if (index <= 0) return this
        val newParent = siblings[index - 1]
        // Int.MAX_VALUE relies on the index being clamped, which makes the node the last child.
        return move(id, newParent.id, Int.MAX_VALUE)
    }

    /** Promote node [id] to be a sibling directly after its current parent. No-op at top level. */
    fun outdent(id: String): MindMap {
        val parent = parentOf(id) ?: return this        // top-level: nowhere to go up to
        val grandparent = parentOf(parent.id)?.id
        val parentIndex = siblingsOf(parent.id).indexOfFirst { it.id == parent.id }
        // The parent's index is read before the move. Detaching the node only touches the parent's
        // children, so that index still holds, and +1 puts the node right after its parent.
        return move(id, grandparent, parentIndex + 1)
    }

    // --- internals ----------------------------------------------------------

    /** Insert [node] under [parentId]'s children at [index] (clamped), null = top level. */
    private fun insert(parentId: String?, index: Int, node: MindMapNode): MindMap {
        if (parentId == null) return copy(branches = branches.insertAt(index, node))
        return mapNodes {
            if (it.id == parentId) it.copy(children = it.children.insertAt(index, node)) else it
        }
    }

    /** Apply [transform] to every node in the tree (pre-order), rebuilding the structure. */
    private fun mapNodes(transform: (MindMapNode) -> MindMapNode): MindMap =
        copy(branches = walk(transform, branches))

    private fun walk(transform: (MindMapNode) -> MindMapNode, nodes: List<MindMapNode>): List<MindMapNode> =
        nodes.map { node ->
            val transformed = transform(node)
            // The transform runs before recursing, so its output's children are what get walked. A
            // node just inserted by the transform is itself passed to the transform too.
            transformed.copy(children = walk(transform, transformed.children))
        }
}
