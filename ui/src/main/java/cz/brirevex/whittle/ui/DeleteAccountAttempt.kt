package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.account.AccountSecurity

/**
 * One attempt to delete the account with the entered password.
 */
internal suspend fun deleteAccountAttempt(security: AccountSecurity, password: MutableState<String>) {
    // The password is read from state at the moment the attempt runs.
    security.deleteAccount(password.value)
}
