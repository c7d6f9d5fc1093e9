/*
 * Converts between Markdown bullet-list text and a MindMap tree, and writes the tree back as text.
 * parse walks the lines once, using a stack of open ParseBuilder items ordered by indent to decide
 * each item's parent. Plain lines before the first item become the intro, and later ones attach to
 * the most recent item. serialize walks the finished MindMapNode tree depth-first, indenting two
 * spaces per level.
 */
package cz.brirevex.whittle.core.model

/**
 * Parses and serializes the Markdown mind-map format.
 *
 * Obsidian-specific block identifiers on items (`^anchor`) and reference
 * links (`- ^anchor`) are represented in the model.
 */
object MindMapCodec {

    /**
     * Matches an optional run of spaces or tabs, a -, * or + bullet, and optional text after
     * whitespace, so a bare "-" is still an item with empty text.
     */
    private val itemRegex = Regex("""^([ \t]*)[-*+](?:[ \t]+(.*))?$""")
    private val linkRegex = Regex("""^\^([A-Za-z0-9-]+)$""")
    /**
     * Needs whitespace before the caret, so "a^b" at the end of the text is not read as an anchor.
     */
    private val anchorRegex = Regex("""\s\^([A-Za-z0-9-]+)$""")

    fun parse(body: String): MindMap {
        val intro = mutableListOf<String>()
        val roots = mutableListOf<ParseBuilder>()
        val stack = ArrayDeque<ParseBuilder>()
        var last: ParseBuilder? = null
        var nextId = 1

        for (line in body.lines()) {
            val m = itemRegex.matchEntire(line)
            if (m == null) {
                val owner = last
                // Before any item, every line, blank or not, goes to the intro; after that, blank
                // lines are dropped.
                if (owner == null) {
                    intro.add(line)
                } else if (line.isNotBlank()) {
                    owner.extraLines.add(line)
                }
                continue
            }

            // A tab counts as 4 and a space as 1, so "\t  - x" has indent 6.
            val indent = m.groupValues[1].fold(0) { acc, c -> acc + if (c == '\t') 4 else 1 }
            val text = m.groupValues[2].trim()

            // Pops items at the same or deeper indent, leaving the nearest shallower item on top
            // as parent; at indents 0, 2, 2 the second 2 replaces the first.
            while (stack.isNotEmpty() && stack.last().indent >= indent) {
                stack.removeLast()
            }

            val link = linkRegex.matchEntire(text)?.groupValues?.get(1)
            val owner = stack.lastOrNull()
            // A "- ^id" line is a link only when it has an enclosing item; at top level it becomes
            // an ordinary node.
            if (link != null && owner != null) {
                owner.links.add(link)
                continue
            }

            val node = ParseBuilder(id = "${nextId++}", text = text, indent = indent)
            val parent = stack.lastOrNull()
            if (parent == null) roots.add(node) else parent.children.add(node)

            stack.addLast(node)
            last = node
        }

        val branches = roots.map { it.build() }
        // Trailing blank intro lines are dropped because serialize writes its own single separator
        // line.
        return MindMap(branches = branches, intro = intro.dropLastWhile { it.isBlank() })
    }

    fun serialize(map: MindMap): String {
        val out = StringBuilder()
        for (line in map.intro) out.append(line).append('\n')

        if (map.intro.isNotEmpty() && map.branches.isNotEmpty()) out.append('\n')

        for (child in map.branches) {
            writeNode(out, child, depth = 0)
        }
        return out.toString()
    }

    private fun writeNode(out: StringBuilder, node: MindMapNode, depth: Int) {
        out.append("  ".repeat(depth)).append("- ").append(node.text.replace('\n', ' ').trim())
        node.anchor?.let { out.append(" ^").append(it) }
        out.append('\n')
        for (line in node.extraLines) out.append(line).append('\n')
        for (child in node.children) writeNode(out, child, depth + 1)
        // Links are written after all children, one level deeper than the node.
        for (link in node.links) out.append("  ".repeat(depth + 1)).append("- ^").append(link).append('\n')
    }

    /** Mutable builder used while parsing; folded to a [MindMapNode] tree at the end. */
    private class ParseBuilder(val id: String, val text: String, val indent: Int) {
        val children = mutableListOf<ParseBuilder>()
        val extraLines = mutableListOf<String>()
        val links = mutableListOf<String>()

        fun build(): MindMapNode {
            // For "Task ^a1" the anchor is "a1" and the stored text is "Task".
            val anchor = anchorRegex.find(text)?.groupValues?.get(1)
            val cleanText = if (anchor != null) anchorRegex.replace(text, "").trimEnd() else text
            return MindMapNode(
                id = id,
                text = cleanText,
                children = children.map { it.build() },
                extraLines = extraLines.toList(),
                anchor = anchor,
                links = links.toList(),
            )
        }
    }
}
