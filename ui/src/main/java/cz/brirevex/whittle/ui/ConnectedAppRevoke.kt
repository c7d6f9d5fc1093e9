package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.ConnectedApp
import java.util.concurrent.CancellationException

// Cuts one connection, then bumps the reload key so the list is loaded again.
suspend fun connectedAppRevoke(
    security: AccountSecurity,
    app: ConnectedApp,
    failed: MutableState<Boolean>,
    reloadKey: MutableIntState,
) {
    val didFail = try {
        security.revokeConnection(app)
        false
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. Only other failures set the flag.
        throw e
    } catch (e: Exception) {
        true
    }
    // A success clears a flag left by an earlier failure.
    failed.value = didFail
    // Reload after success and failure alike.
    reloadKey.intValue = reloadKey.intValue + 1
}
