package cz.brirevex.whittle.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Buňka zarovnávacího řádku akceptuje standardní GFM tvary (`---`, `:---`, `---:`, `:---:`).
private val separatorCell = Regex("""^\s*:?-+:?\s*$""")

/** Rozloží jeden řádek na buňky. Escapovaná roura `\|` zůstane součástí buňky. */
internal fun splitTableRow(line: String): List<String> {
    var body = line.trim()
    if (body.startsWith("|")) body = body.substring(1)
    // A trailing `\|` is an escaped pipe, not a row delimiter, so it is kept for the loop below.
    if (body.endsWith("|") && !body.endsWith("\\|")) body = body.dropLast(1)
    val cells = mutableListOf<String>()
    val current = StringBuilder()
    var i = 0
    while (i < body.length) {
        val c = body[i]
        if (c == '\\' && i + 1 < body.length && body[i + 1] == '|') {
            // Zpětně interpretuje escapovanou roru, která není delimiter sloupce.
            current.append('|')
            i += 2
        } else if (c == '|') {
            cells.add(current.toString().trim())
            current.clear()
            i += 1
        } else {
            current.append(c)
            i += 1
        }
    }
    // The last cell is always added, so "a||b" yields three cells, one of them empty.
    cells.add(current.toString().trim())
    return cells
}

/** `true`, pokud `line` je validní zarovnávací (oddělovací) řádek GFM tabulky. */
private fun isSeparatorRow(line: String): Boolean {
    // A cheap reject before splitting, since every separator cell needs at least one dash.
    if (!line.contains('-')) return false
    val cells = splitTableRow(line)
    return cells.isNotEmpty() && cells.all { separatorCell.matches(it) }
}

private fun alignOf(cell: String): TableAlign {
    val c = cell.trim()
    return when {
        c.startsWith(":") && c.endsWith(":") -> TableAlign.CENTER
        c.endsWith(":") -> TableAlign.END
        else -> TableAlign.START // `---` i `:---` -> vlevo (výchozí GFM)
    }
}

/**
 * Rozdělí [markdown] na střídající se blok-[MarkdownBlock.Text] / [MarkdownBlock.Table].
 *
 * Tabulka = řádek s `|`, po kterém hned následuje zarovnávací řádek (`|---|---|`), plus navazující
 * neprázdné řádky s `|`. Záhlaví i řádky se doplní prázdnými buňkami na největší počet sloupců,
 * aby `Layout` zarovnal sloupce konzistentně.
 *
 * Řádky uvnitř kódových bloků ohraničených `` ``` `` nejsou nikdy tabulky a zůstávají
 * nedotčené v běžném textovém bloku.
 */
fun splitMarkdownBlocks(markdown: String): List<MarkdownBlock> {
    val lines = markdown.split("\n")
    val blocks = mutableListOf<MarkdownBlock>()
    var textStart = 0
    val flushText = { end: Int ->
        if (end > textStart) {
            blocks.add(MarkdownBlock.Text(textStart, lines.subList(textStart, end).joinToString("\n")))
        }
    }

    // Uvnitř kódového bloku se tabulky nehledají.
    var inCode = false

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        // The fence line toggles the flag before the table check. Every line from an opening fence
        // to its closing fence is skipped.
        if (line.trimStart().startsWith("```")) inCode = !inCode

        val isTableStart = !inCode &&
            line.contains('|') && i + 1 < lines.size && isSeparatorRow(lines[i + 1])

        if (!isTableStart) {
            i += 1
            continue
        }

        // Start: header at line i, separator at i+1.
        val header = splitTableRow(line)
        val aligns = splitTableRow(lines[i + 1]).map(::alignOf)
        var end = i + 2
        val rows = mutableListOf<List<String>>()
        // Body rows end at the first blank line or the first line without `|`.
        while (end < lines.size && lines[end].contains('|') && lines[end].isNotBlank()) {
            rows.add(splitTableRow(lines[end]))
            end += 1
        }

        flushText(i) // text before the table stays as a paragraph
        // Example: a 2-cell header with a 3-cell row gives 3 columns, and the header gets one
        // empty cell.
        val columns = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)
        fun pad(cells: List<String>): List<String> =
            cells + List((columns - cells.size).coerceAtLeast(0)) { "" }
        // Missing aligns default to START, and extra separator cells are dropped by take(columns).
        val table = ParsedTable(
            header = pad(header),
            aligns = (aligns + List(columns) { TableAlign.START }).take(columns),
            rows = rows.map { pad(it) },
        )
        blocks.add(MarkdownBlock.Table(i, end - i, table))
        // Text after the table starts at `end`, so table lines never appear in a text block.
        textStart = end
        i = end
    }
    // If the input ends with a table, end equals lines.size and no empty text block is added.
    flushText(lines.size)
    return blocks
}

/**
 * Renderuje [table] jako mřížku. Záhlaví je zesíleno; zarovnání sloupců se řídí [table] `aligns`
 * (`:---`/`:---:`/`---:`).
 *
 * Každý sloupec dostane šířku podle největší `maxIntrinsicWidth` svých buněk, omezenou na 320 dp;
 * výška řádku je největší `minIntrinsicHeight` jeho buněk při šířce sloupce, takže dlouhá buňka
 * zalomí text místo vytěsnění sousedního sloupce.
 */
@Composable
fun MarkdownTableView(
    table: ParsedTable,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    // Falls back to the theme color when the style leaves the color unspecified.
    val textColor = if (textStyle.color != Color.Unspecified) {
        textStyle.color
    } else {
        MaterialTheme.colorScheme.onBackground
    }
    val columns = table.header.size
    val allRows = listOf(table.header) + table.rows

    Layout(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        content = {
            allRows.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { col, cell ->
                    val isHeader = rowIndex == 0
                    Text(
                        text = renderInline(cell),
                        color = textColor,
                        style = textStyle.copy(
                            fontWeight = if (isHeader) FontWeight.SemiBold else textStyle.fontWeight,
                            textAlign = when (table.aligns.getOrNull(col)) {
                                TableAlign.CENTER -> TextAlign.Center
                                TableAlign.END -> TextAlign.End
                                else -> TextAlign.Start
                            },
                        ),
                        modifier = Modifier
                            .border(0.5.dp, borderColor)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
        },
    ) { measurables, _ ->
        val horizontalLimit = 320.dp.roundToPx()
        // Indexing as row * columns + col relies on every row having exactly `columns` cells. The
        // parser's padding guarantees this, and header.size equals that maximum.
        val columnWidths = IntArray(columns) { col ->
            (0 until allRows.size).maxOf { row ->
                measurables[row * columns + col].maxIntrinsicWidth(Int.MAX_VALUE)
            }.coerceAtMost(horizontalLimit)
        }
        // Measuring the height at the capped column width makes text over 320 dp wrap, so the row
        // grows taller instead of wider.
        val rowHeights = IntArray(allRows.size) { row ->
            (0 until columns).maxOf { col ->
                measurables[row * columns + col].minIntrinsicHeight(columnWidths[col])
            }
        }
        // Fixed constraints make each cell fill its whole grid slot, so the borders line up even
        // for short cells.
        val placeables = measurables.mapIndexed { index, measurable ->
            measurable.measure(Constraints.fixed(
                width = columnWidths[index % columns],
                height = rowHeights[index / columns],
            ))
        }
        // The total width can exceed the screen. horizontalScroll lets the user pan across it.
        layout(width = columnWidths.sum(), height = rowHeights.sum()) {
            var y = 0
            for (row in allRows.indices) {
                var x = 0
                for (col in 0 until columns) {
                    placeables[row * columns + col].place(x, y)
                    x += columnWidths[col]
                }
                y += rowHeights[row]
            }
        }
    }
}
