package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import org.jetbrains.compose.resources.StringResource

// Sends the change request, stores its error and calls onSent when there
// was none.
suspend fun changeEmailSubmit(
    onSent: () -> Unit,
    security: AccountSecurity,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
) {
    val failure = runAccountAction { changeEmailRequest(security, email, password) }
    // Written on success too, so a message left by an earlier attempt is cleared.
    error.value = failure
    busy.value = false
    // Runs only after error and busy have been updated.
    if (failure == null) onSent()
}
