package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VaultSession(
    val id: String,
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val deviceKeys: VaultDeviceKeys,
    private val clock: Clock = Clock.System,
) : VaultController {

    // --- State ----------------------------------------------------------------

    // Decrypted notes of the unlocked vault, keyed by id.
    private var serverState: VaultState? = null
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0
    private val notes = LinkedHashMap<String, VaultNote>()
    @Volatile
    private var lastActivity: Instant = clock.now()

    override val state: StateFlow<VaultUiState> = MutableStateFlow<VaultUiState>(VaultUiState.Loading)

    override suspend fun unlockWithDevice() {
        action {
            // Reuses the cached server state when present; recover always fetches fresh state.
            val current = serverState ?: fetchState()
            // A device recipient that is not paired for the current key version counts as no
            // device.
            val recipient = ownRecipient(current)?.takeIf { it.isPairedFor(current.keyVersion) }
                ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            val pair = deviceKeys.load() ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            unlockWith(recipient, pair, current.keyVersion)
            if (store.pairingPending()) {
                // Cleared before the removal is attempted, so a failed removal is not retried on a
                // later unlock.
                store.setPairingPending(false)
                // Best-effort cleanup of the pairing recipient; failures are ignored.
                try {
                    client.removeDevice(recipient.id)
                    applyState(fetchState())
                } catch (e: CancellationException) {
                    // Cancellation must propagate; only other failures of the cleanup are
                    // swallowed.
                    throw e
                } catch (e: Exception) {
                }
            }
        }
    }

    override suspend fun recover(recoveryCode: String, newPassword: String) {
        action {
            val current = fetchState()
            val recipient = current.recipients.firstOrNull { it.kind == VaultRecipientKind.RECOVERY }
                ?: throw VaultFailure(VaultFailureReason.OTHER, "No recovery recipient")
            val pair = VaultCrypto.recoveryKeyPair(recoveryCode)
            unlockWith(recipient, pair, current.keyVersion)
            setPassword(newPassword)
        }
    }

    override fun lock() {
        // Zero the key bytes before dropping the reference so they do not linger in the array.
        vaultKey?.fill(0)
        vaultKey = null
        notes.clear()
        publish()
    }

    override fun touch() {
        lastActivity = clock.now()
    }
}
