package cz.brirevex.whittle.ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The buffer range of the lines touched by a selection (or caret). */
fun linesOfSelection(text: String, selectionStart: Int, selectionEnd: Int): IntRange {
    // Ordering the ends first keeps the range ascending for a backward selection.
    val first = lineAt(text, minOf(selectionStart, selectionEnd))
    val last = lineAt(text, maxOf(selectionStart, selectionEnd))
    return first..last
}

fun liveMarkdown(
    markdown: String,
    activeLines: IntRange?,
    colors: LiveMarkdownColors,
): LiveMarkdown {
    val builder = LiveMarkdownBuilder(markdown, colors)
    builder.build(activeLines)
    return builder.result()
}

/**
 * Continues a list when the user presses Enter on a list line (returns the updated buffer + cursor).
 *
 * Exits the list when Enter is pressed on an empty bullet (returns the text with the prefix removed, cursor at the line start).
 *
 * Null when the edit wasn't a plain Enter or the current line isn't a list.
 */
fun continueListOnEnter(old: String, oldCursor: Int, new: String, newCursor: Int): Pair<String, Int>? {
    // Accept only an edit that inserted a single '\n' at the old cursor and changed nothing else;
    // pastes, deletions and other typing return null.
    if (new.length != old.length + 1 || newCursor != oldCursor + 1) return null
    if (oldCursor !in 0..old.length || new[oldCursor] != '\n') return null
    if (new.removeRange(oldCursor, oldCursor + 1).toString() != old) return null

    // With the cursor at offset 0 the search finds nothing, so lineStart becomes 0.
    val lineStart = old.lastIndexOf('\n', oldCursor - 1) + 1
    val linePrefix = old.substring(lineStart, oldCursor) // From the line start up to the cursor


    // Enter on an empty list item -> „exit the list“: remove the prefix, the cursor stays at the line start
    val markers = LIST_PREFIX.find(linePrefix) ?: return null
    val lineEnd = old.indexOf('\n', oldCursor).let { if (it < 0) old.length else it }
    // Compares the whole line, not just the part before the cursor, so "- [ ] " alone exits the
    // list but "- [ ] x" continues it.
    if (old.substring(lineStart, lineEnd).length == markers.value.length) {
        return old.removeRange(lineStart, lineEnd).toString() to lineStart
    }

    val indent = markers.groupValues[1]
    val prefix = when {
        // A checkbox item always continues as an unchecked box, even after a ticked one.
        markers.groupValues[2].isNotEmpty() -> "$indent${markers.groupValues[2]} [ ] "
        markers.groupValues[3].isNotEmpty() -> "$indent${markers.groupValues[3]} "
        else -> "$indent${markers.groupValues[4].toInt() + 1}${markers.groupValues[5]} "
    }
    // The prefix goes after the Enter we just typed, right at the cursor position
    return (new.substring(0, newCursor) + prefix + new.substring(newCursor)) to (newCursor + prefix.length)
}

/** Buffer line index at the given character offset (= number of '\n' before it). */
private fun lineAt(text: String, offset: Int): Int {
    var count = 0
    // Out-of-range offsets are clamped, counting no newlines or all of them.
    for (i in 0 until offset.coerceIn(0, text.length)) if (text[i] == '\n') count++
    return count
}

internal val HEADING = Regex("^(#{1,6}) ")
internal val CHECKBOX = Regex("^(\\s*)((?:[-*+]\\s+)?\\[([ xX]?)])")
internal val BULLET = Regex("^(\\s*)([-*+]) ")
internal val QUOTE = Regex("^> ?")
internal val RULE = Regex("^(?:-{3,}|\\*{3,}|_{3,})\\s*$")
internal val FENCE = Regex("^\\s*```")

/**
 * Inline markup tokens, in priority order: earlier alternatives win at the same start position.
 *
 * Single `*`/`_` emphasis doesn't match mid-word (`snake_case_name` keeps its underscores) and
 * needs a non-space inside the markers, so prose asterisks (`2 * 3`) stay literal.
 */
internal val INLINE = (
    "`[^`\\n]+`" +
        "|\\[\\[[^\\]\\n]+]]" +
        "|\\[[^\\]\\n]+]\\([^)\\n]*\\)" +
        "|\\*\\*[^*\\n]+?\\*\\*" +
        "|__[^_\\n]+?__" +
        "|~~[^~\\n]+?~~" +
        "|==[^=\\n]+?==" +
        "|(?<![\\w*])\\*[^*\\s][^*\\n]*?\\*(?![\\w*])" +
        "|(?<![\\w_])_[^_\\s][^_\\n]*?_(?![\\w_])"
    ).toRegex()

internal val HEADING_SIZES: List<TextUnit> = listOf(23.sp, 19.sp, 16.sp)
/**
 * Groups: 1 indent, 2 checkbox bullet, 3 plain bullet, 4 number, 5 its '.' or ')'; "2) " continues
 * as "3) ".
 */
private val LIST_PREFIX = Regex("^(\\s*)(?:([-*+])\\s+\\[[ xX]?]\\s?|([-*+])\\s+|(\\d+)([.)])\\s+)")
