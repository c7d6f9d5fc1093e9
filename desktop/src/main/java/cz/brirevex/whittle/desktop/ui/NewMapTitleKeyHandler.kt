/*
 * Creates a map from a title field when Enter is pressed. Returning true consumes the key, and
 * false lets it reach other handlers.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Po napsání názvu Enter rovnou vytvoří mapu. */
internal class NewMapTitleKeyHandler(
    private val onCreate: (String) -> Unit,
    private val title: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A blank or whitespace-only title leaves Enter unconsumed, so nothing is created.
        if (
            event.type == KeyEventType.KeyDown &&
            event.key == Key.Enter &&
            title.value.isNotBlank()
        ) {
            // Only the passed text is trimmed, so "  Plan  " arrives as "Plan" while the title
            // state keeps what was typed.
            onCreate(title.value.trim())
            return true
        }
        return false
    }
}
