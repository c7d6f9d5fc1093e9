package cz.brirevex.whittle.ui.search

/**
 * Adding an entry breaks every exhaustive when over SearchKind until handled.
 */
enum class SearchKind {
    TASK,
    NOTE,
    MAP,
    PROJECT,

    /** A single vault note. */
    VAULT_NOTE,
}
