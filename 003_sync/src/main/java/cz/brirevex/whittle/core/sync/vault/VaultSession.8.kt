package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// forget and onSignedOut clear the local vault state under the session
// mutex and then publish the change.
class VaultSession(
    private val deviceKeys: VaultDeviceKeys,
) : VaultController {
    private val mutex = Mutex()

    private var serverState: VaultState? = null

    private var stateLoaded = false

    private var triedServer = false

    suspend fun forget() =
        mutex.withLock {
            forgetLocalVault()
            serverState = null
            // Publishing last, still under the lock, means the change goes out only after every
            // field is reset.
            publish()
        }

    suspend fun onSignedOut() =
        mutex.withLock {
            forgetLocalVault()
            // Unlike forget, sign-out also drops the device keys and resets the loaded and
            // tried-server flags.
            deviceKeys.clear()
            serverState = null
            stateLoaded = true
            triedServer = false
            publish()
        }
}
