package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

class VaultSession(
    val id: String,
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val clock: Clock,
    private var keyVersion: Int,
    private val notes: LinkedHashMap<String, VaultNote>,
    private val state: StateFlow<VaultUiState>,
) : VaultController {

    override suspend fun save(note: VaultNote): VaultNote = action {
        val key = requireWritableKey()
        // A blank id means a new note, so it gets a fresh random UUID before being stamped and
        // stored.
        val id = note.id.ifBlank { Uuid.random().toString() }
        val stamped = note.copy(id = id, updatedAt = clock.now())
        val existing = store.find(id)
        // The stored version is carried over (0 when nothing exists yet); delete relies on version
        // 0 to mean never synced.
        writeLocal(stamped, key, existing?.version ?: 0)
        publish()
        pushQuietly()
        stamped
    }

    override suspend fun delete(id: String) = action {
        requireWritableKey()
        val existing = store.find(id) ?: return@action
        // Items never synced are dropped outright; synced ones are kept as tombstones for the next push.
        if (existing.version == 0L) store.remove(id) else store.put(existing.copy(payload = null, deleted = true))
        notes.remove(id)
        publish()
        pushQuietly()
    }

    override suspend fun rename(name: String) = action {
        val key = requireWritableKey()
        // A name that trims to empty is sent as a null ciphertext instead of an encrypted empty
        // string.
        val encrypted = name.trim().takeIf { it.isNotEmpty() }?.let {
            VaultCrypto.encryptName(key, keyVersion, id, it)
        }
        client.rename(VaultRenameRequest(keyVersion = keyVersion, nameCiphertext = encrypted))
        applyState(fetchState())
    }

    override suspend fun changePassword(newPassword: String) = action {
        setPassword(newPassword)
    }

    override suspend fun newRecoveryCode(): String = action {
        val key = requireWritableKey()
        val code = VaultCrypto.newRecoveryCode()
        val publicKey = VaultCrypto.recoveryKeyPair(code).publicKey
        client.setRecipients(
            VaultRecipientsRequest(
                keyVersion = keyVersion,
                recipients = listOf(recoveryRecipient(key, keyVersion, publicKey)),
            ),
        )
        applyState(fetchState())
        // The code is only returned after the recipient request and state refresh complete.
        code
    }
}
