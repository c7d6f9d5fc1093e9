package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSecurity

// Asks the server to send the verification mail again and marks it as sent
// when the request succeeds.
suspend fun accountSectionResend(
    security: AccountSecurity,
    sent: MutableState<Boolean>,
) {
    // A failed request leaves sent unchanged, and its error is dropped without being shown.
    runCatching { security.resendVerification() }.onSuccess { sent.value = true }
}
