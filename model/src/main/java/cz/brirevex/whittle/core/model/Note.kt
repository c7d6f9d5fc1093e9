/*
 * Holds one Markdown note with its metadata, links, tags and task references.
 */
package cz.brirevex.whittle.core.model

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only path, title, rawMarkdown and updatedAt are required; the rest default to empty or null.
 */
@Serializable
data class Note(
    val path: String,
    val title: String,
    val frontmatter: Map<String, String> = emptyMap(),
    val rawMarkdown: String,
    val outboundLinks: List<String> = emptyList(),
    val tags: Set<String> = emptySet(),
    val linkedTaskIds: Set<String> = emptySet(),
    val projectId: String? = null,
    val updatedAt: Instant
)
