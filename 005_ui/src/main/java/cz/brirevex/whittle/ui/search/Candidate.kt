package cz.brirevex.whittle.ui.search

import kotlin.time.Instant

/**
 * One flattened item to score, built per [SearchKind].
 *
 * [title] / [body] are the strings the match ranges are computed against.
 */
private class Candidate(
    val kind: SearchKind,
    val target: SearchTarget,
    val title: String,
    val context: String?,
    val body: String,
    val tags: Set<String>,
    val projectName: String?,
    val done: Boolean,
    val updatedAt: Instant,
)
