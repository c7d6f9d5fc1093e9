package cz.brirevex.whittle.ui

/**
 * Equality covers both the checked flag and the content.
 */
internal data class ParsedCheckboxLine(val checked: Boolean, val content: String)
