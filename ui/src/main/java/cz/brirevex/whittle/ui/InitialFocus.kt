package cz.brirevex.whittle.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/**
 * Requests focus for this element when it opens and then shows the software
 * keyboard. Nothing happens while [enabled] is false. A failing focus request
 * (for example when nothing is attached to the requester) is ignored and the
 * keyboard is left alone.
 */
@Composable
fun Modifier.focusOnOpen(enabled: Boolean = true): Modifier {
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on enabled, so switching it to true later requests focus again.
    LaunchedEffect(focus, enabled) {
        if (!enabled) return@LaunchedEffect
        // The keyboard is shown only when the focus request returned normally; the controller may
        // be absent.
        if (runCatching { focus.requestFocus() }.isSuccess) keyboard?.show()
    }
    return focusRequester(focus)
}
