package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.StringResource

// Runs the caller's change and stores the outcome in the error state.
suspend fun changePasswordSubmit(
    onChange: suspend (current: String, new: String) -> Unit,
    current: MutableState<String>,
    new: MutableState<String>,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
) {
    // A null result means success and clears any earlier error. Busy is reset once the action
    // returns.
    error.value = runAccountAction { changePasswordRequest(onChange, current, new) }
    busy.value = false
}
