package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.login_reset_sent
import org.jetbrains.compose.resources.getString

/**
 * Drives the forgot-password flow: requests a password reset for the typed address (trimmed) and
 * shows a confirmation message in [infoMessage].
 */
suspend fun resetPassword(
    email: MutableState<String>,
    infoMessage: MutableState<String>,
    onResetPassword: suspend (String) -> Unit,
) {
    // The confirmation is set only after onResetPassword returns; if it throws, infoMessage keeps
    // its previous value.
    onResetPassword(email.value.trim())
    infoMessage.value = getString(Res.string.login_reset_sent)
}
