package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.auth.FirebaseSession

// Reloads whether the current terms version has been accepted; stays null while unknown or
// signed out.
internal suspend fun refreshTerms(
    accountSession: AccountSession,
    termsAccepted: MutableState<Boolean?>,
    session: MutableState<FirebaseSession?>,
) {
    // Cleared first so the UI sees "unknown" while the check runs, and it stays null when signed
    // out.
    termsAccepted.value = null
    if (session.value != null) termsAccepted.value = accountSession.hasAcceptedCurrentTerms()
}
