package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.auth.FirebaseSession

// Přihlášení přes Google; po úspěchu uloží session a zavře login dialog.
internal suspend fun loginWithGoogle(
    accountSession: AccountSession,
    sessionState: MutableState<FirebaseSession?>,
    showLoginState: MutableState<Boolean>
) {
    sessionState.value = accountSession.loginWithGoogle()
    // Closed only after loginWithGoogle returns; if it throws, dialog and session keep their
    // values.
    showLoginState.value = false
}
