package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSession

// Přijme aktuální podmínky a označí je jako přijaté.
internal suspend fun acceptTerms(accountSession: AccountSession, termsAccepted: MutableState<Boolean?>) {
    accountSession.acceptCurrentTerms()
    // Set only after acceptance returns; if it throws, the flag stays unchanged.
    termsAccepted.value = true
}
