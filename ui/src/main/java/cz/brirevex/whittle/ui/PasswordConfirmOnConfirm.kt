package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

/** The password the dialog passes to [onConfirm]. */
internal suspend fun passwordConfirmOnConfirm(
    onConfirm: suspend (String) -> Unit,
    password: MutableState<String>,
) {
    // The password is read from state when confirm runs, not captured earlier.
    onConfirm(password.value)
}
