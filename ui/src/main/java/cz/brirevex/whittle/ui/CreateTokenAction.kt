package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

import org.jetbrains.compose.resources.StringResource

/** Runs [createTokenOnCreate], writes back the outcome error, and clears the
 * busy flag. */
suspend fun createTokenAction(
    onCreate: suspend (String) -> Unit,
    label: MutableState<String>,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
) {
    val result = runAccountAction { createTokenOnCreate(onCreate, label) }
    // The error is written before busy clears, so the outcome is already in place when the busy
    // state ends.
    error.value = result
    busy.value = false
}
