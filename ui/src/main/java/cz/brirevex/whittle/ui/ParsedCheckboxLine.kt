package cz.brirevex.whittle.ui

/**
 * Equality covers both the checked flag and the content.
 */
internal data class ParsedCheckboxLine(val checked: Boolean, val content: String)

/**
 * The checkbox item on [line] (`- [ ] text`, `* [x] text`, indented or not), or null when the line
 * holds none. Uses the editor's [CHECKBOX] pattern, so the read view and the editor agree on which
 * lines are boxes.
 */
internal fun parseCheckboxLine(line: String): ParsedCheckboxLine? {
    val m = CHECKBOX.find(line) ?: return null
    return ParsedCheckboxLine(
        checked = m.groupValues[3].equals("x", ignoreCase = true),
        content = line.substring(m.range.last + 1).trimStart(),
    )
}
