package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.account.AccountSecurity

import org.jetbrains.compose.resources.StringResource

/** Runs [deleteAccountAttempt], writes back the outcome error, clears the busy
 * flag, and on success closes the dialog and notifies [onAccountDeleted] with
 * the inverse of the wipe-local choice. */
suspend fun deleteAccountAction(
    onAccountDeleted: (Boolean) -> Unit,
    security: AccountSecurity,
    password: MutableState<String>,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    wipeLocal: MutableState<Boolean>,
) {
    val result = runAccountAction { deleteAccountAttempt(security, password) }
    error.value = result
    busy.value = false
    // Success is judged by reading back the error just written, so this check must stay after that
    // write.
    if (error.value == null) {
        dialogOpen.value = false
        // The callback receives the negation: wipe-local on passes false, off passes true.
        onAccountDeleted(!wipeLocal.value)
    }
}
