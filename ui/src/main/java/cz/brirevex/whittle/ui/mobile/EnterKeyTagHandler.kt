package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

class EnterKeyTagHandler(
    private val tagInputDelegate: MutableState<String>,
    private val tagsDelegate: MutableState<Set<String>>
) : (KeyEvent) -> Boolean {
    // On Enter, adds the trimmed input as a tag, clears the input and consumes the event.
    override fun invoke(event: KeyEvent): Boolean {
        // Blank or whitespace-only input is ignored, and returning false leaves the key event for
        // other handlers.
        return if (event.key == Key.Enter && tagInputDelegate.value.isNotBlank()) {
            // Set addition makes a repeated tag a no-op, yet the input is still cleared.
            tagsDelegate.value = tagsDelegate.value + tagInputDelegate.value.trim()
            tagInputDelegate.value = ""
            true
        } else {
            false
        }
    }
}
