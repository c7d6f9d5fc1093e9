package cz.brirevex.whittle.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText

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
