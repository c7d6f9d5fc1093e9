package cz.brirevex.whittle.ui

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit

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
            val end2 = s + m.range.last
            val checked = m.groupValues[3].equals("x", ignoreCase = true)

            if (active) {
                style(b, end2 + 1, SpanStyle(color = colors.syntax))
            }
            else {
                // Everything from the marker start up to the last matched character is hidden;
                // that last character stays and is drawn as the box glyph, so its output offset is
                // where the glyph sits.
                for (i in b until end2) hidden[i] = true
                replaced[end2] = if (checked) '☑' else '☐'
                checkboxSources[end2] = index
            }
            if (checked) style(end2 + 1, end, SpanStyle(textDecoration = TextDecoration.LineThrough, color = colors.muted))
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
