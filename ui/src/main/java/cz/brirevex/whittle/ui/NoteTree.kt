package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note

/**
 * Postaví strom složek z plochého seznamu poznámek.
 * Cesta poznámky "kurzy/calc/cv01.md" vznikne uzly [kurzy] → [calc] → poznámka "cv01".
 *
 * [folders] doplní i PRÁZDNÉ složky (bez poznámky).
 */
fun buildNoteTree(notes: List<Note>, folders: List<Folder> = emptyList()): NoteTreeNode {
    // The root has an empty name and no path; it is never shown and only holds the top-level
    // children.
    val root = NoteTreeNode("", null)

    // Založí (případně doplní chybějící mezičlánky) uzly pro prázdnou složku.
    fun ensureFolder(path: String) {
        if (path.isEmpty()) return
        var node = root
        path.split('/').forEach { part ->
            node = node.children.getOrPut(part) { NoteTreeNode(part, null) }
        }
    }

    // Folders are inserted before notes, so empty folders come first among their siblings.
    folders.forEach { ensureFolder(it.path) }
    // Children keep insertion order, so sorting by lowercase path sets a case-insensitive display
    // order.
    for (note in notes.sortedBy { it.path.lowercase() }) {
        val parts = note.path.split('/')
        var node = root
        parts.forEachIndexed { index, part ->
            val isLeaf = index == parts.lastIndex
            // getOrPut reuses an existing node, so the first node made for a name stays; a leaf
            // "cv01.md" is shown as "cv01".
            node = node.children.getOrPut(part) {
                NoteTreeNode(
                    name = if (isLeaf) part.removeSuffix(".md") else part,
                    path = if (isLeaf) note.path else null,
                )
            }
        }
    }
    return root
}

/** Všechny cesty složek ve stromě včetně předků. */
fun collectFolderPaths(node: NoteTreeNode, currentPath: String = ""): List<String> =
    node.children.flatMap { (name, child) ->
        if (child.path != null) emptyList()
        else {
            // Top-level folders get no leading slash: "kurzy", then "kurzy/calc".
            val path = if (currentPath.isEmpty()) name else "$currentPath/$name"
            listOf(path) + collectFolderPaths(child, path)
        }
    }
