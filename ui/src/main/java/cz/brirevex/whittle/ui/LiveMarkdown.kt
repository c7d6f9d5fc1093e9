package cz.brirevex.whittle.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The display text of a note together with the [OffsetMapping] between the
 * stored and the displayed text, and the note's checkbox map.
 */
class LiveMarkdown(
    val text: AnnotatedString,
    val offsetMapping: OffsetMapping,
    val checkboxes: Map<Int, Int>,
) {
    /**
     * Only the text and the mapping are passed on; the checkbox map is left out.
     */
    fun toTransformedText() = TransformedText(text, offsetMapping)
}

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

/**
 * Flips the checkbox on the 0-based line [lineIndex]: `[ ]` (or `[]`) becomes `[x]`, `[x]`/`[X]`
 * becomes `[ ]`. The text comes back unchanged when that line holds no checkbox.
 */
fun toggleCheckboxAt(text: String, lineIndex: Int): String {
    val lines = text.split('\n')
    val line = lines.getOrNull(lineIndex) ?: return text
    // The same pattern the editor draws boxes with, so every drawn box can be toggled.
    val mark = CHECKBOX.find(line)?.groups?.get(3) ?: return text
    val flipped = if (mark.value.equals("x", ignoreCase = true)) " " else "x"
    val toggled = line.replaceRange(mark.range.first, mark.range.last + 1, flipped)
    return lines.toMutableList().also { it[lineIndex] = toggled }.joinToString("\n")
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

private class LiveMarkdownBuilder(
    val src: String,
    val colors: LiveMarkdownColors,
) {
    // Source characters dropped from the rendered text and characters shown in place of others.
    private val hidden = BooleanArray(src.length)
    private val replaced = HashMap<Int, Char>()
    private val spans = ArrayList<Triple<Int, Int, SpanStyle>>()
    // Source offset of a rendered checkbox glyph -> index of its line.
    private val checkboxSources = HashMap<Int, Int>()

    private fun style(start: Int, end: Int, style: SpanStyle) {
        if (end > start) spans.add(Triple(start, end, style))
    }

    // Markdown syntax is shown dimmed on active lines and hidden elsewhere.
    private fun syntax(start: Int, end: Int, active: Boolean) {
        if (active) style(start, end, SpanStyle(color = colors.syntax)) else
            for (i in start until end) hidden[i] = true
    }

    /**
     * A null range marks no line as active, so syntax is hidden everywhere.
     */
    fun build(activeLines: IntRange?) {
        val lines = src.split('\n')

        var start = 0
        var inFence = false
        lines.forEachIndexed { index, line ->
            val active = activeLines != null && index in activeLines
            val end = start + line.length

            // A fence line toggles code mode and stays visible even on inactive lines.
            if (FENCE.containsMatchIn(line)) {
                inFence = !inFence
                style(start, end, SpanStyle(color = colors.syntax, fontFamily = FontFamily.Monospace))
            } else if (inFence) {
                style(start, end, SpanStyle(background = colors.codeBackground, fontFamily = FontFamily.Monospace))
            } else {
                buildLine(index, line, start, active)
            }
            // Skips the newline that split removed; without it every later line would be off by
            // one more.
            start = end + 1
        }
    }

    private fun buildLine(index: Int, line: String, s: Int, active: Boolean) {
        val end = s + line.length

        HEADING.find(line)?.let { m ->
            val level = m.groupValues[1].length
            // Levels past the size table fall back to the default size.
            style(s, end, SpanStyle(fontWeight = FontWeight.Bold, fontSize = HEADING_SIZES.getOrElse(level - 1) { TextUnit.Unspecified },))
            syntax(s, s + m.value.length, active)
            inline(line, s, m.value.length, active)
            return
        }

        CHECKBOX.find(line)?.let { m ->
            val b = s + m.groups[2]!!.range.first
            val boxEnd = s + m.range.last
            val checked = m.groupValues[3].equals("x", ignoreCase = true)

            if (active) {
                style(b, boxEnd + 1, SpanStyle(color = colors.syntax))
            }
            else {
                // Everything from the marker start up to the last matched character is hidden;
                // that last character stays and is drawn as the box glyph, so its output offset is
                // where the glyph sits.
                for (i in b until boxEnd) hidden[i] = true
                replaced[boxEnd] = if (checked) '☑' else '☐'
                checkboxSources[boxEnd] = index
            }
            if (checked) style(boxEnd + 1, end, SpanStyle(textDecoration = TextDecoration.LineThrough, color = colors.muted))
            inline(line, s, m.value.length, active)
            return
        }

        BULLET.find(line)?.let { m ->
            val b = s + m.groups[2]!!.range.first

            if (active) {
                style(b, b + 1, SpanStyle(color = colors.syntax))
            } else {
                replaced[b] = '•'
            }
            inline(line, s, m.value.length, active)
            return
        }

        QUOTE.find(line)?.let { m ->
            style(s, end, SpanStyle(fontStyle = FontStyle.Italic, color = colors.muted))
            syntax(s, s + m.value.length, active)
            inline(line, s, m.value.length, active)
            return
        }

        if (RULE.matches(line)) {
            style(s, end, SpanStyle(color = colors.syntax))
            if (!active) {
                // Whitespace in the rule keeps its place; only the rule characters become line
                // segments.
                for (i in s until end) if (!line[i - s].isWhitespace()) replaced[i] = '─'
            }
            return
        }
        inline(line, s, from = 0, active)
    }

    private fun inline(line: String, s: Int, from: Int, active: Boolean) {
        // Starting at from keeps the block prefix the caller already handled out of inline
        // matching.
        for (m in INLINE.findAll(line, startIndex = from)) {
            val a = s + m.range.first
            val b = s + m.range.last + 1
            val t = m.value

            when {
                t.startsWith("`") -> inlineWrapped(a, active, b, 1, SpanStyle(fontFamily = FontFamily.Monospace, background = colors.codeBackground),)

                t.startsWith("[[") -> {
                    val inner = t.substring(2, t.length - 2)
                    val pipe = inner.indexOf('|')
                    // For "[[page|label]]" at a = 0, pipe = 4 and shownFrom = 7, so only "label"
                    // shows; without a pipe the whole target shows.
                    val shownFrom = if (pipe >= 0) a + 2 + pipe + 1 else a + 2
                    syntax(a, shownFrom, active)
                    syntax(b - 2, b, active)
                    style(shownFrom, b - 2, SpanStyle(color = colors.link))
                }
                t.startsWith("[") -> {
                    // For "[text](url)" mid = a + 5, so "](url)" is syntax and "text" gets the
                    // link style.
                    val mid = a + t.indexOf("](")
                    syntax(a, a + 1, active)
                    syntax(mid, b, active)
                    style(a + 1, mid, SpanStyle(color = colors.link, textDecoration = TextDecoration.Underline))
                }
                t.startsWith("**") || t.startsWith("__") -> inlineWrapped(a, active, b, 2, SpanStyle(fontWeight = FontWeight.Bold))
                t.startsWith("~~") -> inlineWrapped(a, active, b, 2, SpanStyle(textDecoration = TextDecoration.LineThrough))
                t.startsWith("==") -> inlineWrapped(a, active, b, 2, SpanStyle(background = colors.link.copy(alpha = 0.25f)))
                else -> inlineWrapped(a, active, b, 1, SpanStyle(fontStyle = FontStyle.Italic))
            }
        }
    }

    private fun inlineWrapped(a: Int, active: Boolean, b: Int, marker: Int, contentStyle: SpanStyle) {
        syntax(a, a + marker, active)
        syntax(b - marker, b, active)
        style(a + marker, b - marker, contentStyle)
    }

    fun result(): LiveMarkdown {
        val out = StringBuilder(src.length)
        // Sized one past the source so the offset after the last character, where a cursor can
        // sit, also has an entry.
        val toOut = IntArray(src.length + 1)
        val toSrc = IntArray(src.length + 1)

        for (i in src.indices) {
            // A hidden character maps to the output position of the next visible one, so a cursor
            // inside hidden syntax lands just after it.
            toOut[i] = out.length
            if (!hidden[i]) {
                toSrc[out.length] = i
                out.append(replaced[i] ?: src[i])
            }
        }
        toOut[src.length] = out.length
        toSrc[out.length] = src.length
        val outLen = out.length

        val annotated = buildAnnotatedString {
            append(out.toString())
            for ((s, e, style) in spans) {
                val a = toOut[s]
                val b = toOut[e]
                // Spans whose characters are all hidden collapse to nothing and are skipped.
                if (b > a) addStyle(style, a, b)
            }
        }

        val mapping = object : OffsetMapping {
            // Out-of-range offsets are clamped instead of indexing past the arrays.
            override fun originalToTransformed(offset: Int): Int = toOut[offset.coerceIn(0, src.length)]
            override fun transformedToOriginal(offset: Int): Int = toSrc[offset.coerceIn(0, outLen)]
        }

        // Keys become output offsets, which is where a rendered glyph can be found.
        val boxes = checkboxSources.mapKeys { (hiddenIdx) -> toOut[hiddenIdx] }

        return LiveMarkdown(annotated, mapping, boxes)
    }

}
