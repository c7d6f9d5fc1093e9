package cz.brirevex.whittle.ui

/** The alignment of a table column. */
enum class TableAlign { START, CENTER, END }
