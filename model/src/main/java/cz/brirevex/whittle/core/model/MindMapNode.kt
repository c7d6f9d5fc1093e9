package cz.brirevex.whittle.core.model

/** A node: text + ordered children + extra body lines + optional anchor/link metadata. */
data class MindMapNode(
    val id: String,
    val text: String,
    val children: List<MindMapNode> = emptyList(),
    /** Non-blank, non-item lines under the item, kept verbatim. */
    val extraLines: List<String> = emptyList(),
    /** Obsidian block-id anchor on this item (`^anchor`), if any. */
    val anchor: String? = null,
    /** Reference links to other anchors (`- ^anchor` under this item). */
    val links: List<String> = emptyList(),
)
