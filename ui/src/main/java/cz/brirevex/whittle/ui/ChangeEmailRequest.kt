package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSecurity

// The email change call with the values currently entered in the dialog.
internal suspend fun changeEmailRequest(
    security: AccountSecurity,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    // Both values are read once here, so edits made during the request are not sent.
    security.changeEmail(email.value, password.value)
}
