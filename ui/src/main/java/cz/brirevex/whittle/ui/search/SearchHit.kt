package cz.brirevex.whittle.ui.search

import kotlin.time.Instant

/**
 * One ranked hit. Everything a row needs to render *plus* the match ranges for the
 * title and snippet.
 *
 * - [target]: navigation target.
 * - [context]: small secondary label; null if none.
 * - [snippet]: a short excerpt of the body; null if none.
 * - [done]: whether the item is done.
 */
data class SearchHit(
    val kind: SearchKind,
    val target: SearchTarget,
    val title: String,
    val context: String?,
    val snippet: String?,
    val titleMatches: List<IntRange>,
    val snippetMatches: List<IntRange>,
    val done: Boolean,
    val score: Int,
    val updatedAt: Instant,
)
