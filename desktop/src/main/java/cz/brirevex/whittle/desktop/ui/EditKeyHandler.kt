/*
 * Acts as a key-event callback that returns true when it consumed the key. Only key-down events
 * are handled, so the matching key-up falls through unconsumed.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Řeší klávesy textového pole: Enter uloží, Esc ukončí editaci bez uložení,
 * Tab předá řízení onTabWhileEditing.
 */
internal class EditKeyHandler(
    private val onFinishEditing: (Boolean) -> Unit,
    private val onTabWhileEditing: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Ignoring key-up and other event types makes each physical press trigger exactly one
        // action.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // The Boolean tells onFinishEditing whether the edit is kept: true here, false for
            // Escape.
            Key.Enter, Key.NumPadEnter -> {
                onFinishEditing(true)
                true
            }
            Key.Escape -> {
                onFinishEditing(false)
                true
            }
            // Returning true consumes Tab, so it does not travel further as an ordinary key event.
            Key.Tab -> {
                onTabWhileEditing()
                true
            }
            else -> false
        }
    }
}
