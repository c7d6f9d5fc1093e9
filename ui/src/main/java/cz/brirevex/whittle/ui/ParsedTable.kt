/*
 * Holds a table's header cells, column alignments and body rows.
 */
package cz.brirevex.whittle.ui

data class ParsedTable(
    val header: List<String>,
    val aligns: List<TableAlign>,
    val rows: List<List<String>>,
)
