package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.StoredVaultItem
import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The vault: end-to-end-encrypted notes, decrypted only here, into memory, after unlocking.
 */
public class VaultSession(
    private val client: VaultClient,
    private val store: VaultItemRepository,
    /** Produces the KDF cost parameters used when a password recipient is created. */
    private val kdfParams: () -> VaultKdfParams,
    private val cryptoDispatcher: CoroutineDispatcher,
) : VaultController {
    private val json =
        Json {
            // Payloads carrying fields this payload class lacks still decode.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    private var serverState: VaultState? = null
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0

    private val notes = linkedMapOf<String, VaultNote>()

    /** Rebuilds the in-memory note cache from the encrypted local store. */
    private suspend fun decryptAll() {
        // When locked, this returns before clearing, so the existing cache is left untouched.
        val key = vaultKey ?: return
        notes.clear()
        for (item in store.all()) {
            val blob = item.blob ?: continue
            if (item.keyVersion != keyVersion) continue // encrypted under another key version
            decrypt(key, item.id, blob)?.let { notes[item.id] = it }
        }
    }

    /**
     * Any failure in decryption or JSON decoding yields null, so one corrupt item is left out of
     * the cache instead of aborting decryptAll.
     */
    private fun decrypt(
        key: ByteArray,
        id: String,
        blob: String,
    ): VaultNote? =
        runCatching {
            val p = json.decodeFromString(VaultNotePayload.serializer(), VaultCrypto.decryptItem(key, keyVersion, id, blob).decodeToString())
            VaultNote(id, p.title, p.markdown, p.folder, p.tags, p.updatedAt, p.kind)
        }.getOrNull()

    private suspend fun writeLocal(
        note: VaultNote,
        key: ByteArray,
        baseVersion: Long,
    ) {
        val payload = VaultNotePayload(note.title, note.markdown, note.folder, note.tags, note.updatedAt, note.kind)
        val blob =
            VaultCrypto.encryptItem(
                key,
                keyVersion,
                note.id,
                json.encodeToString(VaultNotePayload.serializer(), payload).encodeToByteArray(),
            )
        // Persisted before the cache update, so a failed put leaves the cache unchanged.
        store.put(StoredVaultItem(note.id, baseVersion, keyVersion, blob, true))
        notes[note.id] = note
    }

    private fun requireWritableKey(): ByteArray {
        val key = vaultKey ?: throw VaultFailure(VaultFailureReason.LOCKED)
        // Only an explicit false blocks writes; a state not yet fetched (null) is allowed.
        if (serverState?.canWrite == false) throw VaultFailure(VaultFailureReason.PLAN)
        return key
    }

    // ---- Password management -------------------------------------------

    /**
     * Sets the vault password: registers a password recipient wrapping the current vault key
     * (the session must be unlocked and writable), then refreshes the server state.
     */
    private suspend fun setPassword(newPassword: String) {
        val key = requireWritableKey()
        // Read once so the same parameters drive the derivation and are recorded in the recipient.
        val kdf = kdfParams()
        // Password key derivation runs on cryptoDispatcher, off the caller's thread.
        val pair = withContext(cryptoDispatcher) { VaultCrypto.passwordKeyPair(newPassword, kdf) }
        client.setRecipients(VaultRecipientsRequest(keyVersion, listOf(passwordRecipient(key, keyVersion, pair, kdf))))
        applyState(fetchState())
    }
}
