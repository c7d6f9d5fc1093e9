package cz.brirevex.whittle.ui

/** A markdown region: a run of text lines, or a table. */
sealed interface MarkdownBlock {
    val startLine: Int

    /** Consecutive prose lines. */
    data class Text(
        override val startLine: Int,
        val text: String,
    ) : MarkdownBlock

    /**
     * A table covering lineCount buffer lines, beginning at startLine.
     */
    data class Table(
        override val startLine: Int,
        val lineCount: Int,
        val table: ParsedTable,
    ) : MarkdownBlock
}
