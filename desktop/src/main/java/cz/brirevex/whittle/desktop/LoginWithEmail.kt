package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.auth.FirebaseSession

// Přihlásí e-mailem a heslem; po úspěchu uloží session a zavře login dialog.
internal suspend fun loginWithEmail(
    accountSession: AccountSession,
    sessionState: MutableState<FirebaseSession?>,
    showLoginState: MutableState<Boolean>,
    email: String,
    password: String
) {
    sessionState.value = accountSession.login(email, password)
    // Runs only after login returns, so a thrown error keeps the dialog open and session
    // unchanged.
    showLoginState.value = false
}
