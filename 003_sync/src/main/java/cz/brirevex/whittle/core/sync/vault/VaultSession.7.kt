package cz.brirevex.whittle.core.sync.vault

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class VaultSession(
    private val client: VaultClient,
    private val deviceKeys: VaultDeviceKeys,
    private val clock: Clock,
    /** Dispatcher for the key-derivation work. */
    private val cryptoDispatcher: CoroutineDispatcher,
    /** Current UI state of the vault. */
    private val state: StateFlow<VaultUiState>,
) : VaultController {
    private val mutex = Mutex()

    private var serverState: VaultState? = null
    private var vaultKey: ByteArray? = null
    private var keyVersion: Int = 0

    /**
     * Deletes the open vault with a request signed by the vault key ([VaultDeleteRequest]).
     * A non-null `password` confirms through the password recipient; null confirms with this
     * device's own recipient.
     */
    override suspend fun deleteOpenVault(password: String?): Unit =
        action {
            val key = vaultKey ?: throw VaultFailure(VaultFailureReason.LOCKED)
            // The cached server state is used when present. It is fetched only if none is held
            // yet.
            val current = serverState ?: fetchState()
            // Open a recipient wrap and compare the result with the key held, so the caller
            // proves knowledge of the vault key.
            val confirmed =
                if (password != null) {
                    val recipient =
                        current.recipients.firstOrNull { it.kind == VaultRecipientKind.PASSWORD }
                            ?: throw VaultFailure(
                                VaultFailureReason.OTHER,
                                "No password recipient",
                            )
                    val pair = withContext(cryptoDispatcher) { confirmedPair(password, recipient) }
                    VaultCrypto.open(
                        recipient.wrap ?: throw VaultFailure(VaultFailureReason.OTHER),
                        pair,
                        keyVersion,
                    )
                } else {
                    // Device confirm: only allowed when the device keys require user presence.
                    if (!deviceKeys.requiresUserPresence) {
                        throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    }
                    // A recipient not paired for the current keyVersion counts as no device.
                    val mine = ownRecipient(current)?.takeIf { it.isPairedFor(keyVersion) }
                        ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    val pair = deviceKeys.load() ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    VaultCrypto.open(mine.wrap!!, pair, keyVersion)
                }
            // A mismatch means the password or device wrap opened some other key, so nothing is
            // sent to the server.
            if (!confirmed.contentEquals(key)) {
                throw VaultFailure(VaultFailureReason.WRONG_SECRET)
            }
            // Whole epoch seconds. The same keyVersion and timestamp go into both the signed
            // message and the request, so the signature covers exactly what is sent.
            val timestamp = clock.now().epochSeconds
            val signature =
                VaultCrypto.signControl(key, VaultCrypto.deleteMessage(keyVersion, timestamp))
            client.deleteSigned(VaultDeleteRequest(keyVersion, timestamp, signature))
            // Local data is dropped only after the server accepts the delete. If deleteSigned
            // throws, the local vault stays as it was.
            forgetLocalVault()
            applyState(fetchState())
        }

    /**
     * Resets the vault on the server, then drops the local copy and applies the fresh state.
     */
    private suspend fun resetVault() {
        action {
            client.reset()
            // As with delete, local data is forgotten only if the server reset succeeded.
            forgetLocalVault()
            applyState(fetchState())
        }
    }

    suspend fun loadCached(): Unit =
        mutex.withLock {
            loadCachedState()
            publish()
        }
}
