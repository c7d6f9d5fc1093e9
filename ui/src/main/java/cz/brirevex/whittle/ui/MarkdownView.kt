package cz.brirevex.whittle.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Renders markdown into a column: table blocks go to [MarkdownTableView], every other line becomes a
 * spacer (blank line), a checkbox row (`- [ ]`/`- [x]`) or a styled [Text].
 *
 * With [onToggleCheckbox] non-null, the checkbox mark is clickable and reports the line's 0-based index
 * in the whole body; without it the mark is a static glyph.
 */
@Composable
fun MarkdownView(
    markdown: String,
    modifier: Modifier = Modifier,
    onToggleCheckbox: ((lineIndex: Int) -> Unit)? = null,
) {
    // One body style is shared by table cells, checkbox marks and plain lines, so they all use the
    // same type size.
    val style = MaterialTheme.typography.bodyMedium
    // The theme's onBackground is passed explicitly into every Text and into the table style.
    val textColor = MaterialTheme.colorScheme.onBackground
    Column(modifier = modifier) {
        // Split the source into plain-text runs and table blocks; tables get their own view.
        remember(markdown) { splitMarkdownBlocks(markdown) }.forEach { block ->
            when (block) {
                is MarkdownBlock.Table ->
                    MarkdownTableView(block.table, style.copy(color = textColor))
                is MarkdownBlock.Text ->
                    // [startLine] is the run's first 0-based line in the whole body, so the toggle addresses the right source line.
                    block.text.split("\n").forEachIndexed { i, line ->
                        val absLine = block.startLine + i
                        val item = parseCheckboxLine(line)
                        when {
                            // Blank lines are tested first and become a fixed 8dp gap rather than
                            // an empty Text, so blank-line spacing does not depend on the font's
                            // line height.
                            line.isBlank() -> Spacer(Modifier.height(8.dp))
                            item != null -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // With a callback the mark is tappable, with padding around it; without one it is a static glyph.
                                val mark = if (item.checked) "☑" else "☐"
                                val markMod = if (onToggleCheckbox != null) {
                                    // Clickable comes before the padding, so the padding is part
                                    // of the tap area: the target grows by 4dp above and below and
                                    // 8dp to the right of the glyph.
                                    Modifier.clickable { onToggleCheckbox(absLine) }.padding(vertical = 4.dp).padding(end = 8.dp)
                                } else {
                                    Modifier.padding(end = 6.dp)
                                }
                                Text(mark, modifier = markMod, color = textColor, style = style)
                                // Weight gives the content all the width left after the mark, so
                                // long items wrap beside the glyph instead of pushing it aside.
                                Text(
                                    text = renderInline(item.content, item.checked),
                                    modifier = Modifier.weight(1f),
                                    color = textColor,
                                    style = style
                                )
                            }
                            else -> Text(
                                text = renderMarkdownLine(line), modifier = Modifier.fillMaxWidth(), color = textColor, style = style
                            )
                        }
                    }
            }
        }
    }
}

/**
 * [text] with its inline markup (`code`, [[page|label]], [text](url), **bold**, ~~strike~~,
 * ==mark==, *italic*) drawn as styles and the markers left out. A [checked] item is struck
 * through and greyed.
 */
internal fun renderInline(text: String, checked: Boolean = false): AnnotatedString = buildAnnotatedString {
    var pos = 0
    for (m in INLINE.findAll(text)) {
        append(text.substring(pos, m.range.first))
        val t = m.value
        when {
            t.startsWith("`") -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = CODE_BACKGROUND)) {
                append(t.substring(1, t.length - 1))
            }
            // As in the editor, a wikilink shows its label when it has one, else its target.
            t.startsWith("[[") -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                append(t.substring(2, t.length - 2).substringAfter('|'))
            }
            t.startsWith("[") -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                append(t.substring(1, t.indexOf("](")))
            }
            t.startsWith("**") || t.startsWith("__") -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append(renderInline(t.substring(2, t.length - 2)))
            }
            t.startsWith("~~") -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                append(renderInline(t.substring(2, t.length - 2)))
            }
            t.startsWith("==") -> withStyle(SpanStyle(background = HIGHLIGHT_BACKGROUND)) {
                append(renderInline(t.substring(2, t.length - 2)))
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                append(renderInline(t.substring(1, t.length - 1)))
            }
        }
        pos = m.range.last + 1
    }
    append(text.substring(pos))
    if (checked) addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough, color = Color.Gray), 0, length)
}

/**
 * One non-checkbox line for reading: headings bold and sized, bullets as `•`, quotes italic,
 * rules as a line of `─`; the rest goes through [renderInline].
 */
internal fun renderMarkdownLine(line: String): AnnotatedString {
    HEADING.find(line)?.let { m ->
        val level = m.groupValues[1].length
        val style = SpanStyle(fontWeight = FontWeight.Bold, fontSize = HEADING_SIZES.getOrElse(level - 1) { TextUnit.Unspecified })
        return buildAnnotatedString { withStyle(style) { append(renderInline(line.substring(m.value.length))) } }
    }
    BULLET.find(line)?.let { m ->
        return buildAnnotatedString {
            append(m.groupValues[1] + "• ")
            append(renderInline(line.substring(m.value.length)))
        }
    }
    QUOTE.find(line)?.let { m ->
        return buildAnnotatedString {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(renderInline(line.substring(m.value.length))) }
        }
    }
    if (RULE.matches(line)) return AnnotatedString(line.map { if (it.isWhitespace()) it else '─' }.joinToString(""))
    return renderInline(line)
}

private val CODE_BACKGROUND = Color.Gray.copy(alpha = 0.15f)
private val HIGHLIGHT_BACKGROUND = Color.Yellow.copy(alpha = 0.35f)
