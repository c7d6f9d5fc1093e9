package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Key-event handler for the branch's text field. Enter commits the value,
 * Tab passes the value to [onTab], Escape cancels the edit. Only key-down
 * events are consumed.
 */
internal class BranchTextKeyHandler(
    private val onDone: (String) -> Unit,
    private val onTab: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val valueState: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types pass through unconsumed, so each press fires one callback,
        // not two.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Both the main and numeric-pad Enter keys commit the current text.
            Key.Enter, Key.NumPadEnter -> {
                onDone(valueState.value.text)
                true
            }
            // Returning true stops the field from also handling Tab itself.
            Key.Tab -> {
                onTab(valueState.value.text)
                true
            }
            Key.Escape -> {
                onCancel()
                true
            }
            else -> false
        }
    }
}
