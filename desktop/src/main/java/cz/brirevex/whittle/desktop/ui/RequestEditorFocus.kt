package cz.brirevex.whittle.desktop.ui

import androidx.compose.ui.focus.FocusRequester

/** Předá klávesnici textovému poli na mapě. */
internal fun requestEditorFocus(focus: FocusRequester) {
    // This only takes effect once the requester is attached to a focusable modifier.
    focus.requestFocus()
}
