package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

/** The label the dialog passes to [onCreate]. */
internal suspend fun createTokenOnCreate(onCreate: suspend (String) -> Unit, label: MutableState<String>) {
    // The label is read from state when create runs, not captured earlier.
    onCreate(label.value)
}
