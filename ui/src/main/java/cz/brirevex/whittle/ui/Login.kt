package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

/** Drives the e-mail sign-in: normalizes the address and delegates to [onLogin]. */
suspend fun login(
    email: MutableState<String>,
    password: MutableState<String>,
    onLogin: suspend (String, String) -> Unit,
) {
    // Trim stray whitespace from the address; the password is passed as typed.
    onLogin(email.value.trim(), password.value)
}
