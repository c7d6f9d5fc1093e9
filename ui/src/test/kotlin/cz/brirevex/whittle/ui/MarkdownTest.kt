/*
 * Unit tests for the Markdown helpers: checkbox toggling and parsing, the live editor transform,
 * list continuation on Enter, block splitting with tables, and inline rendering. The live editor
 * transform hides syntax on lines other than the active ones. Each test feeds small literal texts
 * and compares exact strings, offsets, ranges or span styles, so any change in the helpers' output
 * format shows up here.
 */
package cz.brirevex.whittle.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MarkdownTest {
    private val colors = LiveMarkdownColors(Color.Red, Color.Blue, Color.Gray, Color.LightGray)

    @Test
    fun checkboxToggleFlipsOnlyTheAddressedLine() {
        val text = "# Todo\n- [ ] milk\n  * [X] eggs\nplain"
        // Index 1 addresses "- [ ] milk", so lines count from zero. Checking writes a lowercase x,
        // while the uppercase X under the indented "*" is read as checked and cleared to a space.
        assertEquals("# Todo\n- [x] milk\n  * [X] eggs\nplain", toggleCheckboxAt(text, 1))
        assertEquals("# Todo\n- [ ] milk\n  * [ ] eggs\nplain", toggleCheckboxAt(text, 2))
        // No box on the line, or no such line: the text comes back unchanged.
        assertEquals(text, toggleCheckboxAt(text, 0))
        assertEquals(text, toggleCheckboxAt(text, 9))
        // An empty bracket pair counts as an unchecked box and toggles to "[x]".
        assertEquals("- [x] a", toggleCheckboxAt("- [] a", 0))

        assertEquals(ParsedCheckboxLine(true, "eggs"), parseCheckboxLine("  * [x] eggs"))
        assertNull(parseCheckboxLine("- plain bullet"))
        // The pair is checked boxes to all boxes; the plain "text" line is not counted, hence 1 to
        // 2.
        assertEquals(1 to 2, checkboxProgress("- [x] a\n- [ ] b\ntext"))
    }

    @Test
    fun liveMarkdownHidesSyntaxOffActiveLinesAndMapsBoxesToLines() {
        val src = "**bold**\n- [ ] task"
        val inactive = liveMarkdown(src, activeLines = null, colors)
        // With no active lines, the bold markers vanish and "- [ ] " is drawn as "☐ ".
        assertEquals("bold\n☐ task", inactive.text.text)
        assertEquals(mapOf(5 to 1), inactive.checkboxes)
        // Offsets inside the hidden markers map onto the visible text and back.
        assertEquals(0, inactive.offsetMapping.originalToTransformed(2))
        assertEquals(src.length, inactive.offsetMapping.transformedToOriginal(inactive.text.length))
        // The caret's line shows its syntax.
        assertEquals("**bold**\n☐ task", liveMarkdown(src, 0..0, colors).text.text)
        // Offsets 4 and 2 fall on "c" and "b" in "a\nb\nc", so the range is 1..2 even though the
        // ends are given in reverse order.
        assertEquals(1..2, linesOfSelection("a\nb\nc", 4, 2))
    }

    @Test
    fun enterContinuesAndExitsLists() {
        val old = "- [x] done"
        // Each result pairs the new text with the caret position. "- [x] done\n- [ ] " is 17
        // characters long, so the caret lands at its end, and a checked item continues as an
        // unchecked one.
        assertEquals("- [x] done\n- [ ] " to 17, continueListOnEnter(old, 10, "$old\n", 11))
        // Numbered items count up; "1. a\n2. " has length 8, so the caret again sits at the end.
        assertEquals("1. a\n2. " to 8, continueListOnEnter("1. a", 4, "1. a\n", 5))
        // Enter on an empty item removes its prefix.
        assertEquals("x\n" to 2, continueListOnEnter("x\n- ", 4, "x\n- \n", 5))
        // Null means no list rule applies and the typed edit stands.
        assertNull(continueListOnEnter("plain", 5, "plain\n", 6))
    }

    @Test
    fun tablesSplitOutsideFencesWithPaddingAndAligns() {
        // The header has two cells but the data row has three, and the escaped pipe sits inside a
        // cell. The fenced block at the end also holds pipe lines.
        val md = "intro\n| a | b |\n|:--|--:|\n| 1 | 2 \\| 3 | x |\n\n```\n| c | d |\n|---|---|\n```"
        val blocks = splitMarkdownBlocks(md)
        assertEquals(3, blocks.size)
        val table = (blocks[1] as MarkdownBlock.Table)
        assertEquals(1, table.startLine)
        assertEquals(3, table.lineCount)
        // The header is padded with an empty cell to the width of the widest row, and the missing
        // alignment defaults to START.
        assertEquals(listOf("a", "b", ""), table.table.header)
        assertEquals(listOf(TableAlign.START, TableAlign.END, TableAlign.START), table.table.aligns)
        // The escaped pipe survives as a literal "|" within one cell.
        assertEquals(listOf(listOf("1", "2 | 3", "x")), table.table.rows)
        // The fenced "table" stays text.
        assertTrue(blocks[2] is MarkdownBlock.Text && blocks[2].startLine == 4)
    }

    @Test
    fun inlineMarksDropMarkersAndKeepStyles() {
        val s = renderInline("a **b ~~c~~** [[Page|label]] [site](http://x) `k` 2 * 3 snake_case_x")
        // Markers for bold, strikethrough, labelled wiki links, links and code are removed. "2 *
        // 3" and "snake_case_x" keep their asterisk and underscores as typed.
        assertEquals("a b c label site k 2 * 3 snake_case_x", s.text)
        // single requires exactly one bold span, and that span covers the nested strikethrough
        // text as well.
        val bold = s.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        assertEquals("b c", s.text.substring(bold.start, bold.end))
        val checked = renderInline("done", checked = true)
        // checked = true adds a line-through as the only span over the whole text.
        assertEquals(TextDecoration.LineThrough, checked.spanStyles.single().item.textDecoration)

        // A list marker becomes a bullet with its indent kept, while heading hashes and the
        // three-star rule are replaced.
        assertEquals("  • item b", renderMarkdownLine("  - item **b**").text)
        assertEquals("Title", renderMarkdownLine("## Title").text)
        assertEquals("───", renderMarkdownLine("***").text)
        // The checkbox line and the blank line are skipped, and the quote, bold and wiki-link
        // markup are stripped from the first text line.
        assertEquals("Intro text", descriptionPreview("- [ ] box\n\n> **Intro** [[x|text]]"))
    }
}
