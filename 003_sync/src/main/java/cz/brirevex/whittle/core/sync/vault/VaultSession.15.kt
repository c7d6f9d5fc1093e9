package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository

class VaultSession(
    val id: String,
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val installId: String,
) : VaultController {

    private var serverState: VaultState? = null
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0
    private var name: String? = null

    // Re-encrypts every stored item and every recipient's sealed copy under a fresh vault key and
    // sends them to the server in one rotate request. A password recipient keeps its `kdf`
    // unchanged; only its sealed copy is replaced.
    private suspend fun rotate() {
        val oldKey = vaultKey ?: return
        val current = serverState ?: return
        // Push then pull first, so local edits reach the server and remote ones are merged before
        // the dirty check.
        push()
        pull()
        // Unsent local changes would be lost by re-keying, so rotation waits for a clean store.
        if (store.dirty().isNotEmpty()) return
        val live = store.all().filter { it.blob != null }
        // Every item is decrypted with oldKey at the current key version, so all of them must
        // already be at that version. Otherwise bail and let a later round converge first.
        if (live.any { it.keyVersion != keyVersion }) return

        val newKey = VaultCrypto.newVaultKey()
        val newVersion = keyVersion + 1
        val reEncrypted = live.map { e ->
            val plain = VaultCrypto.decryptItem(oldKey, keyVersion, e.id, e.blob!!)
            VaultItemUpsert(e.id, e.version, newVersion, VaultCrypto.encryptItem(newKey, newVersion, e.id, plain))
        }
        // Unpaired devices are dropped from the new recipient list.
        val recipientBlobs = current.recipients.mapNotNull { r ->
            val pub = VaultCrypto.decode(r.publicKey)
            when (r.kind) {
                VaultRecipientKind.PASSWORD ->
                    VaultRecipientUpsert(r.id, r.kind, r.publicKey, VaultCrypto.seal(newKey, pub, newVersion), r.kdf)
                VaultRecipientKind.DEVICE ->
                    if (r.isPairedFor(keyVersion)) {
                        VaultRecipientUpsert(r.id, r.kind, r.publicKey, VaultCrypto.seal(newKey, pub, newVersion))
                    } else null
                VaultRecipientKind.RECOVERY ->
                    VaultRecipientUpsert(r.id, r.kind, r.publicKey, VaultCrypto.seal(newKey, pub, newVersion))
            }
        }
        try {
            // The request carries the old keyVersion, e.g. 3, while items and sealed copies go out
            // at 4.
            client.rotate(
                VaultRotateRequest(
                    keyVersion,
                    recipientBlobs,
                    reEncrypted,
                    installId,
                    VaultCrypto.controlPublicKey(newKey),
                    name?.let { VaultCrypto.encryptName(newKey, newVersion, id, it) },
                )
            )
        } catch (e: VaultApiException) {
            // On these two errors the rotation is dropped and nothing local changes, so the old
            // key and version stay in use.
            if (e.error == "vault_key_version" || e.error == "vault_invalid") return
            throw e
        }

        // Pairs by index: reEncrypted was mapped from live in the same order, so entry i holds the
        // new blob for live[i].
        val reStamped = live.mapIndexed { i, e -> e.copy(keyVersion = newVersion, blob = reEncrypted[i].blob) }
        store.putAll(reStamped)
        setUnlocked(newKey, newVersion)
        // Zeroed only after the store and session hold the new key; every early return above
        // leaves it intact.
        oldKey.fill(0)
        val fresh = fetchState()
        applyState(fresh)
        pull()
    }
}
