/*
 * Asks the account for a billing portal URL and opens it; if fetching the URL throws, reports a
 * Message with errorText.
 */
package cz.brirevex.whittle.ui

import androidx.compose.ui.platform.UriHandler
import cz.brirevex.whittle.core.sync.account.AccountSecurity

internal suspend fun openBillingPortal(
    security: AccountSecurity,
    uriHandler: UriHandler,
    errorText: String,
    onState: (PlansState) -> Unit,
) {
    runCatching { security.billingPortalUrl() }.onSuccess { uriHandler.openUri(it) }.onFailure {
        onState(PlansState.Message(errorText))
    }
}
