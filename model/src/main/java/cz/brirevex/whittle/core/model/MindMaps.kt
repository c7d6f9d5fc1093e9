/*
 * Tells a mind-map note by its frontmatter type, trimmed and case-folded. It also gives
 * non-mutating helpers over a forest of MindMapNode: preorder flattening, lookup of a node or of
 * its parent by id, subtree removal and index-clamped insertion. Each helper builds new lists or
 * node copies and leaves its input as it was.
 */
package cz.brirevex.whittle.core.model

/** Frontmatter `type` value that marks a note as a mind map. */
const val MIND_MAP_TYPE: String = "mindmap"

/** True if this note is a whittle mind map. */
val Note.isMindMap: Boolean
    get() = frontmatter["type"]?.trim()?.lowercase() == MIND_MAP_TYPE

// ---- immutable tree helpers ----

internal fun MindMapNode.flatten(): List<MindMapNode> =
    listOf(this) + children.flatMap { it.flatten() }

/**
 * Depth-first search that returns the first match in preorder.
 */
internal fun List<MindMapNode>.findIn(id: String): MindMapNode? {
    for (n in this) {
        if (n.id == id) return n
        n.children.findIn(id)?.let { return it }
    }
    return null
}

/**
 * Returns null both when the id is a root and when it is absent.
 */
internal fun List<MindMapNode>.parentIn(id: String, parent: MindMapNode?): MindMapNode? {
    for (n in this) {
        if (n.id == id) return parent
        // Each level hands its own node down as the parent, so a match two levels deep yields its
        // direct parent, not the root.
        n.children.parentIn(id, n)?.let { return it }
    }
    return null
}

/**
 * Removes every node with this id at any depth, together with its subtree.
 */
internal fun List<MindMapNode>.without(id: String): List<MindMapNode> =
    filter { it.id != id }
        .map { it.copy(children = it.children.without(id)) }

internal fun List<MindMapNode>.insertAt(index: Int, node: MindMapNode): List<MindMapNode> {
    val list = toMutableList()
    // The index is clamped, so 9 on a three-item list appends and -1 prepends.
    list.add(index.coerceIn(0, list.size), node)
    return list
}
