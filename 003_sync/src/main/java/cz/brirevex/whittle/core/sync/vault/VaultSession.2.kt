package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class VaultSession(
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val kdfParams: () -> VaultKdfParams,
    private val cryptoDispatcher: CoroutineDispatcher,
    private val state: StateFlow<VaultUiState>,
) : VaultController {

    /** The last state fetched from the backend. Setup uses it to reject a vault that already exists. */
    private var serverState: VaultState? = null

    /** The version of the envelopes baked into the in-memory key. */
    private var keyVersion: Int = 0

    override suspend fun setUp(password: String, name: String?): String = action {
        // A cached state is reused without refetching, so it can be stale.
        val current = serverState ?: fetchState()
        if (current.initialized) {
            throw VaultFailure(VaultFailureReason.OTHER, "Vault already exists")
        }
        if (!current.canWrite) throw VaultFailure(VaultFailureReason.PLAN)

        val key = VaultCrypto.newVaultKey()
        val params = kdfParams()
        val pwdPair = withContext(cryptoDispatcher) { passwordPair(password, params) }
        val recoveryCode = VaultCrypto.newRecoveryCode()
        val recKeyPair = VaultCrypto.recoveryKeyPair(recoveryCode)

        // Both envelopes wrap the same key at version 1, which must match the version passed to
        // setUnlocked below.
        val recipients = listOf(
            passwordRecipient(key, 1, pwdPair, params),
            recoveryRecipient(key, 1, recKeyPair.publicKey),
        )
        val control = VaultCrypto.controlPublicKey(key)
        // A null or blank name sends no encrypted name; otherwise surrounding whitespace is
        // trimmed first.
        val encName = if (name != null && name.isNotBlank()) VaultCrypto.encryptName(key, 1, id, name.trim()) else null
        client.setup(VaultSetupRequest(recipients, control, encName))

        // Fresh vault = no items.
        store.wipe()
        // Refetch after setup so the cached state describes the new vault instead of the pre-setup
        // one.
        val fresh = fetchState()
        applyState(fresh)
        setUnlocked(key, version = 1)
        recoveryCode
    }

    override suspend fun unlockWithPassword(password: String) = action {
        val fresh = serverState ?: fetchState()
        // Only the first password recipient is used.
        val recipient = fresh.recipients.firstOrNull { it.kind == VaultRecipientKind.PASSWORD }
            ?: throw VaultFailure(VaultFailureReason.OTHER, "No password recipient")
        val pair = withContext(cryptoDispatcher) { pair(password, recipient) }
        unlockWith(recipient, pair, fresh.keyVersion)
    }

}
