package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VaultSession(
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val deviceKeys: VaultDeviceKeys,
) : VaultController {

    private val state: StateFlow<VaultUiState> = MutableStateFlow(VaultUiState(status = VaultStatus.CHECKING))

    /** Server-reported state from the last fetch. */
    private var serverState: VaultState? = null

    /** Key generation the recipients are written for. */
    private var keyVersion: Int = 0

    override suspend fun enableDeviceUnlock() {
        action {
            // The key bytes are obtained before any server call, because the recipient entry below
            // is built from them.
            val keyBytes = requireWritableKey()
            // This uses the cached server state when there is one and fetches only when nothing
            // has been fetched yet.
            val current = serverState ?: fetchState()
            val deviceId = current.currentDeviceId ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            // Enabling device unlock also clears any pending pairing request.
            store.setPairingPending(false)
            // Reuse the stored key pair when there is one, otherwise create it.
            val keys = (if (deviceKeys.publicKey() != null) deviceKeys.load() else null)
                ?: deviceKeys.create()
            client.registerDeviceKey(VaultCrypto.encode(keys.publicKey))
            // The request lists only this device's recipient, written for the current keyVersion.
            client.setRecipients(
                VaultRecipientsRequest(
                    keyVersion,
                    listOf(deviceRecipient(deviceId, keyBytes, keyVersion, keys.publicKey)),
                )
            )
            // Fetch again so that the applied state reflects the changes just made.
            applyState(fetchState())
        }
    }

    override suspend fun disableDeviceUnlock() {
        action {
            val current = serverState ?: fetchState()
            val deviceId = current.currentDeviceId ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            client.removeDevice(deviceId)
            applyState(fetchState())
        }
    }

    override suspend fun requestPairing(): String = action {
        // This always fetches fresh state, never the cached one.
        val current = fetchState()
        if (current.currentDeviceId == null) throw VaultFailure(VaultFailureReason.NO_DEVICE)
        // The device keeps the private half; the pairing code is derived
        // from the public key.
        val publicKey = deviceKeys.publicKey()
            ?: deviceKeys.create().publicKey
        client.registerDeviceKey(VaultCrypto.encode(publicKey))
        // Remember locally that a pairing request is pending.
        store.setPairingPending(true)
        applyState(fetchState())
        // The code comes from the same public key registered above.
        VaultCrypto.pairingCode(publicKey)
    }
}
