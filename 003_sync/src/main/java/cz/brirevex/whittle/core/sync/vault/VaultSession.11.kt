package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.json.Json

class VaultSession(
    private val store: VaultItemRepository,
    private val deviceKeys: VaultDeviceKeys,
    private val clock: Clock,
    private val json: Json,
) : VaultController {

    private var serverState: VaultState? = null
    private var vaultKey: ByteArray? = null
    private var keyVersion: Int = 0
    private var keyChanged: Boolean = false
    private var name: String? = null
    private var nameLoaded: Boolean = false

    @Volatile
    private var lastActivity: Instant = clock.now()

    private suspend fun applyState(fresh: VaultState) {
        val previous = serverState
        // Assigned before learnName runs, because learnName reads nameBlob from serverState.
        serverState = fresh
        // The server no longer has the vault: wipe the local copy if it had been live
        // or still holds items, then store the new state.
        if (!fresh.initialized) {
            if (previous?.initialized == true) {
                forgetLocalVault()
            } else if (store.all().isNotEmpty()) {
                forgetLocalVault()
            }
            // An uninitialized vault is saved at version 0, while the initialized path keeps
            // store.lastVersion().
            store.saveState(0, json.encodeToString(VaultState.serializer(), fresh))
            publish()
            return
        }
        val sync = store.lastVersion()
        store.saveState(sync, json.encodeToString(VaultState.serializer(), fresh))
        val key = vaultKey
        // When the held key matches the server's current key version, refresh the vault name.
        if (key != null && fresh.keyVersion == keyVersion) learnName(key)
        // A null key means the session is locked, so a version change only needs publishing.
        if (key == null || fresh.keyVersion == keyVersion) {
            publish(); return
        }
        // Key rotated. Try to open this device's wrap for the new version without user
        // presence; otherwise lock. Dirty local edits are stashed first.
        val own = ownRecipient(fresh)?.takeIf { isPairedFor(it, fresh.keyVersion) }
        val pair = if (own == null || deviceKeys.requiresUserPresence) null else deviceKeys.load()
        // pair is loaded only when own is non-null, so own!! cannot fail here. A failed open
        // yields null and falls through to lock.
        val refreshed = pair?.let { runCatching { VaultCrypto.open(own!!.wrap!!, it, fresh.keyVersion) }.getOrNull() }
        // Runs on both branches, before setUnlocked's decryptAll or lock replaces the key.
        stashDirtyEdits()
        if (refreshed != null) setUnlocked(refreshed, fresh.keyVersion)
        else { lock(); keyChanged = true }
        publish()
    }

    private suspend fun unlockWith(recipient: VaultRecipientDto, pair: VaultKeyPair, currentKeyVersion: Int) {
        val wrapBlob = recipient.wrap ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
        // A wrap tagged for a different key version than the current one is outdated.
        if (recipient.keyVersion != currentKeyVersion)
            throw VaultFailure(VaultFailureReason.OTHER, "Outdated wrap")
        val key = VaultCrypto.open(wrapBlob, pair, currentKeyVersion)
        setUnlocked(key, currentKeyVersion)
        // Cleared only after open and setUnlocked succeed, so a throwing wrap leaves keyChanged
        // set.
        keyChanged = false
        // Refresh the state for the new key; errors other than cancellation are ignored,
        // the session is already unlocked.
        try { refreshLocked(false) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }

    private suspend fun setUnlocked(key: ByteArray, version: Int) {
        // Zero the superseded key (distinct instance) so it doesn't linger in heap.
        vaultKey?.let { old -> if (old !== key) old.fill(0) }
        vaultKey = key
        keyVersion = version
        lastActivity = clock.now()
        learnName(key)
        decryptAll()
        publish()
    }

    private suspend fun learnName(key: ByteArray) {
        val blob = serverState?.nameBlob
        // Decrypt the name for the current key version.
        val decrypted = blob?.let { runCatching { VaultCrypto.decryptName(key, keyVersion, id, it) }.getOrNull() }
        // Keep the last known name when the stored blob can't be decrypted.
        if (blob != null && decrypted == null) return
        // nameLoaded separates a loaded null name from one never loaded. Together they skip
        // saveName when nothing changed.
        if (decrypted == name && nameLoaded) return
        name = decrypted
        nameLoaded = true
        store.saveName(decrypted)
    }
}
