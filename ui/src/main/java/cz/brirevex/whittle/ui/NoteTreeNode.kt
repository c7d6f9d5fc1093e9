package cz.brirevex.whittle.ui

/** Uzel hierarchie poznámek: složka má `path == null`, poznámka konkrétní cestu. */
class NoteTreeNode(val name: String, val path: String?) {
    /**
     * Insertion-ordered; keys are raw path segments, so note keys keep ".md".
     */
    val children = LinkedHashMap<String, NoteTreeNode>()
}
