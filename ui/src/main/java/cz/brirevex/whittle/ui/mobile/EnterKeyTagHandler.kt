package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

class EnterKeyTagHandler(
    private val tagInput: MutableState<String>,
    private val tags: MutableState<Set<String>>
) : (KeyEvent) -> Boolean {
    // On Enter, adds the trimmed input as a tag, clears the input and consumes the event.
    override fun invoke(event: KeyEvent): Boolean {
        // Blank or whitespace-only input is ignored, and returning false leaves the key event for
        // other handlers.
        return if (event.key == Key.Enter && tagInput.value.isNotBlank()) {
            // Set addition makes a repeated tag a no-op, yet the input is still cleared.
            tags.value = tags.value + tagInput.value.trim()
            tagInput.value = ""
            true
        } else {
            false
        }
    }
}
