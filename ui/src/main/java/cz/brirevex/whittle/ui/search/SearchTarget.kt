/*
 * Models the four kinds of item a search result can point to, each with its identifying keys.
 */
package cz.brirevex.whittle.ui.search

/** What a search result points to. */
sealed interface SearchTarget {
    data class TaskTarget(val id: String) : SearchTarget
    data class NoteTarget(val path: String) : SearchTarget
    data class ProjectTarget(val id: String) : SearchTarget
    /**
     * The only target that needs two keys, a vault id and a note id.
     */
    data class VaultNoteTarget(val vaultId: String, val noteId: String) : SearchTarget
}
