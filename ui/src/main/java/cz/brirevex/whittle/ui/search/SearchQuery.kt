package cz.brirevex.whittle.ui.search

/**
 * A search query made of words, tags and projects.
 */
data class SearchQuery(
    val words: List<String>,
    val tags: List<String>,
    val projects: List<String>,
) {
    /**
     * Lists holding only blank strings still count, so the query is non-empty.
     */
    val isEmpty: Boolean get() = words.isEmpty() && tags.isEmpty() && projects.isEmpty()
}
