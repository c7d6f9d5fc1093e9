/*
 * Passes the typed address, trimmed of whitespace, and the untouched password to onSignUp.
 */
package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

suspend fun signUp(
    email: MutableState<String>,
    password: MutableState<String>,
    onSignUp: suspend (String, String) -> Unit,
) {
    onSignUp(email.value.trim(), password.value)
}
