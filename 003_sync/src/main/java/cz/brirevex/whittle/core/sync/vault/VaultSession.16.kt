package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class VaultSession(
    val id: String,
    private val store: VaultItemRepository,
    /** The device key this vault encrypts against. */
    private val deviceKeys: VaultDeviceKeys,
    /** Whether the user's account signs in with a password. */
    private val accountUsesPassword: () -> Boolean = { false },
) : VaultController {

    private var serverState: VaultState? = null
    private var stateLoaded = false
    private var triedServer = false
    /** Null while the vault is locked. */
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0
    /** Set when the vault key changed; surfaced to the UI only while locked. */
    private var keyChanged = false
    // Insertion order is not what the UI sees; publish sorts by folder, then title, ignoring case.
    private val notes = LinkedHashMap<String, VaultNote>()

    /**
     * Notes with local changes not yet uploaded, kept in memory so they can be
     * written again under the current vault key by [reencryptOrphans].
     */
    private val orphanedEdits = LinkedHashMap<String, VaultNote>()

    /**
     * True while un-synced local changes exist. Drives the "changes not yet
     * synced" indicator.
     */
    private var pendingUpload = false

    /** The vault's name. */
    private var name: String? = null

    private val _state = MutableStateFlow(VaultUiState())
    override val state: StateFlow<VaultUiState> = _state

    /**
     * Copy every dirty row that has a stored blob and a decrypted note in
     * [notes] into [orphanedEdits], keyed by the item id.
     */
    private suspend fun stashDirtyEdits() {
        for (item in store.dirty()) {
            // Rows without a stored blob, or whose note was never decrypted into notes, are not
            // stashed.
            if (item.blob == null) continue
            val note = notes[item.id] ?: continue
            orphanedEdits[item.id] = note
        }
    }

    /**
     * Write every stashed [orphanedEdits] note again under the current
     * [vaultKey], based on the stored item's version, then clear the map.
     * Does nothing while locked.
     */
    private suspend fun reencryptOrphans() {
        // While locked the stash is kept as is and written on a later call once a key is held.
        val key = vaultKey ?: return
        if (orphanedEdits.isEmpty()) return
        val iterator = orphanedEdits.entries.iterator()
        while (iterator.hasNext()) {
            val (id, note) = iterator.next()
            // A missing stored row gives base version 0, so the rewrite is treated as a new item.
            val baseVersion = store.find(id)?.version ?: 0L
            writeLocal(note, key, baseVersion)
        }
        // The map is emptied only after every stashed note has been written.
        orphanedEdits.clear()
    }

    /**
     * Forget the local vault and everything in it: lock, drop the stashed
     * edits, the key-changed flag and the name, and wipe the store.
     */
    private suspend fun forgetLocalVault() {
        lock()
        orphanedEdits.clear()
        keyChanged = false
        name = null
        store.wipe()
    }

    /** Our device row on the server — one with OUR exact public key. */
    private fun ownRecipient(state: VaultState): VaultRecipientDto? {
        // Returns null when the bundle names no current device or no local public key exists.
        val me = state.currentDeviceId ?: return null
        val ours = deviceKeys.publicKey() ?: return null
        // Matching the id alone is not enough: a row with our id but a different public key or
        // kind is not ours, so ownPaired is false and no pairing code is shown.
        return state.recipients.firstOrNull { recipient ->
            recipient.id == me &&
                recipient.kind == VaultRecipientKind.DEVICE &&
                VaultCrypto.decode(recipient.publicKey).contentEquals(ours)
        }
    }

    /**
     * Does this device row hold a wrap for [version]? A stale wrap does not
     * count: the device has to pair again.
     */
    private fun isPairedFor(recipient: VaultRecipientDto, version: Int): Boolean =
        recipient.wrap != null && recipient.keyVersion == version

    /** A password row, wrapping [key] to the key pair's public key. */
    private fun passwordRecipient(
        key: ByteArray,
        version: Int,
        pair: VaultKeyPair,
        kdf: VaultKdfParams,
    ) = VaultRecipientUpsert(
        clientId = "password",
        kind = VaultRecipientKind.PASSWORD,
        publicKey = VaultCrypto.encode(pair.publicKey),
        wrap = VaultCrypto.seal(key, pair.publicKey, version),
        kdf = kdf,
    )

    /** A recovery-key row. */
    private fun recoveryRecipient(key: ByteArray, version: Int, publicKey: ByteArray) =
        VaultRecipientUpsert(
            clientId = "recovery",
            kind = VaultRecipientKind.RECOVERY,
            publicKey = VaultCrypto.encode(publicKey),
            wrap = VaultCrypto.seal(key, publicKey, version),
        )

    /** A device row for one of our own devices. */
    private fun deviceRecipient(
        clientId: String,
        key: ByteArray,
        version: Int,
        publicKey: ByteArray,
    ) = VaultRecipientUpsert(
        clientId = clientId,
        kind = VaultRecipientKind.DEVICE,
        publicKey = VaultCrypto.encode(publicKey),
        wrap = VaultCrypto.seal(key, publicKey, version),
    )

    // A null busy keeps the previous busy value.
    private fun publish(busy: Boolean? = null) {
        val server = serverState
        // We derive state from the server bundle plus whether we hold the key.
        val unlocked = vaultKey != null
        val phase = when {
            server == null && !triedServer && !stateLoaded -> VaultPhase.LOADING
            // Without a bundle the phase stays LOADING until a server attempt was made, then
            // becomes OFFLINE.
            server == null -> if (triedServer) VaultPhase.OFFLINE else VaultPhase.LOADING
            // This is checked before the key, so an uninitialized vault never shows UNLOCKED even
            // if a key is held.
            !server.initialized -> if (server.canWrite) VaultPhase.NOT_SET_UP else VaultPhase.NO_PLAN
            unlocked -> VaultPhase.UNLOCKED
            else -> VaultPhase.LOCKED
        }
        val own = server?.let(::ownRecipient)
        // With no bundle this list is empty and the map body never runs, so server is non-null
        // inside it.
        val siblings = server?.recipients.orEmpty()
            .filter { it.kind == VaultRecipientKind.DEVICE }
            .map { r ->
                val paired = isPairedFor(r, server!!.keyVersion)
                // Names fall back to the first 8 characters of the id; needsPairing is always the
                // inverse of paired.
                VaultDevice(
                    id = r.id,
                    name = r.deviceName ?: r.id.take(8),
                    platform = r.platform,
                    paired = paired,
                    needsPairing = !paired,
                    pairingCode = VaultCrypto.pairingCode(VaultCrypto.decode(r.publicKey)),
                    isCurrent = r.id == server.currentDeviceId,
                )
            }
        // own is only non-null when server is, which the non-null assertions for ownPaired and
        // pairingCode rely on.
        _state.update { it ->
            it.copy(
                phase = phase,
                // Same discipline as the key: the list never survives a lock.
                notes = if (unlocked) notes.values.sortedWith(
                    compareBy({ it.folder.lowercase() }, { it.title.lowercase() })
                ) else emptyList(),
                canWrite = server?.canWrite == true,
                ownPaired = own != null && isPairedFor(own, server!!.keyVersion),
                presenceEnabled = deviceKeys.requiresUserPresence,
                presenceName = deviceKeys.presenceName,
                hasPasswordAccount = accountUsesPassword(),
                pairingCode = own?.takeIf { !isPairedFor(it, server!!.keyVersion) }
                    ?.let { VaultCrypto.pairingCode(VaultCrypto.decode(it.publicKey)) },
                siblings = siblings,
                pendingUpload = pendingUpload,
                // The key-changed hint surfaces only while locked.
                keyChanged = keyChanged && !unlocked,
                busy = busy ?: it.busy,
                name = name,
            )
        }
    }

    private companion object {
        /**
         * Unknown fields in input are ignored, and properties at their default value are still
         * written.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
