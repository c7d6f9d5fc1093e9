package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.sync.SyncStatus
import cz.brirevex.whittle.core.sync.classifySyncError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

class VaultSession(
    private val client: VaultClient,
    private val confirmIdentity: suspend (String) -> Unit,
    private val accountUsesPassword: () -> Boolean,
) : VaultController {
    private var serverState: VaultState? = null

    private var keyVersion: Int = 0

    override val state: StateFlow<VaultUiState>

    /**
     * Approves a device that is requesting its [VaultRecipientKind.DEVICE] recipient
     * by adding it as a recipient of the current key.
     */
    override suspend fun approveDevice(id: String) {
        action {
            val key = requireWritableKey()
            // The cached server state is reused and fetched only when none is held yet.
            val state = serverState ?: fetchState()
            val recipient = state.recipients.firstOrNull {
                it.id == id && it.kind == VaultRecipientKind.DEVICE
            } ?: throw VaultFailure(VaultFailureReason.OTHER, "No such request")
            client.setRecipients(
                VaultRecipientsRequest(
                    keyVersion,
                    listOf(deviceRecipient(id, key, keyVersion, VaultCrypto.decode(recipient.publicKey))),
                ),
            )
            // The state is refetched so the UI reflects the server after the change.
            applyState(fetchState())
        }
    }

    override suspend fun removeDevice(id: String) {
        action {
            client.removeDevice(id)
            applyState(fetchState())
        }
    }

    override suspend fun deleteVault(accountPassword: String) {
        try {
            confirmIdentity(accountPassword)
        } catch (e: CancellationException) {
            // Rethrown first so coroutine cancellation propagates instead of becoming a
            // VaultFailure.
            throw e
        } catch (e: Exception) {
            val status = classifySyncError(e)
            val offline = status == SyncStatus.NO_NETWORK || status == SyncStatus.SERVER_UNREACHABLE
            // Offline errors win over everything else; otherwise a failed confirmation counts as a
            // wrong password only for password accounts, and as a cancellation for the rest.
            val reason = when {
                offline -> VaultFailureReason.OFFLINE
                accountUsesPassword() -> VaultFailureReason.WRONG_SECRET
                else -> VaultFailureReason.CANCELLED
            }
            throw VaultFailure(reason, e.message ?: e::class.simpleName.orEmpty(), e)
        }
        return resetVault()
    }
}
