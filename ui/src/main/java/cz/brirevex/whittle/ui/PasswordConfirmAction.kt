package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

import org.jetbrains.compose.resources.StringResource

/** Runs [passwordConfirmOnConfirm], writes back the outcome error, and clears
 * the busy flag. */
suspend fun passwordConfirmAction(
    onConfirm: suspend (String) -> Unit,
    password: MutableState<String>,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
) {
    val result = runAccountAction { passwordConfirmOnConfirm(onConfirm, password) }
    // The error is written before busy clears, so the outcome is already in place when the busy
    // state ends.
    error.value = result
    busy.value = false
}
