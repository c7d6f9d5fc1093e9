/*
 * Creates an account by email and password, storing the returned session before closing the login
 * dialog.
 */
package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.auth.FirebaseSession

internal suspend fun signUpWithEmail(
    accountSession: AccountSession,
    sessionState: MutableState<FirebaseSession?>,
    showLoginState: MutableState<Boolean>,
    email: String,
    password: String
) {
    sessionState.value = accountSession.signUp(email, password)
    // Not reached if signUp throws, so the dialog stays open on failure.
    showLoginState.value = false
}
