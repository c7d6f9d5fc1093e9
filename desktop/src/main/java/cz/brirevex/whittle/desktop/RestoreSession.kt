package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.merge.AccountAttach

// Restores a persisted Firebase session and reconciles the device against it.
internal suspend fun restoreSession(
    accountSession: AccountSession,
    accountAttach: AccountAttach,
    session: MutableState<FirebaseSession?>,
    isRestoringSession: MutableState<Boolean>,
) {
    // The claim runs only when a session was restored; session is set either way, to null when
    // nothing was restored.
    accountSession.restore()?.also { restored ->
        // Claims the account for this device if it has synced before.
        accountAttach.claimIfSyncedBefore(restored.uid, restored.email)
    }.also { session.value = it }
    // Restoration is done.
    isRestoringSession.value = false
}
