/*
 * Turns the current device alert into local effects: nothing when there is none, a local data wipe
 * plus forced logout and the revoked-notice flag when the device is revoked, or only a forced
 * logout when login is required. Both alert branches clear the shared session state, so callers
 * observing it see the user as signed out.
 */
package cz.brirevex.whittle.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.DeviceAlert
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.vault.VaultHub

// Acts on a device alert: a revoked device wipes its local data and signs out; a required
// login just signs out.
internal suspend fun handleDeviceAlert(
    accountSession: AccountSession,
    deviceAlert: State<DeviceAlert?>,
    database: WhittleDatabase,
    vaultHub: VaultHub,
    usesDefaultVault: Boolean,
    vaultPath: String,
    session: MutableState<FirebaseSession?>,
    showDeviceRevoked: MutableState<Boolean>,
) {
    when (deviceAlert.value) {
        // No alert is pending, so data and session stay as they are.
        null -> return
        DeviceAlert.REVOKED -> {
            wipeLocalData(database, vaultHub, usesDefaultVault, vaultPath)
            accountSession.forceLogout()
            session.value = null
            showDeviceRevoked.value = true
        }
        // Unlike the revoked case, local data and the revoked-notice flag are left alone.
        DeviceAlert.LOGIN_REQUIRED -> {
            accountSession.forceLogout()
            session.value = null
        }
    }
}
