package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.StoredVaultItem
import cz.brirevex.whittle.core.storage.VaultItemRepository
import java.util.concurrent.CancellationException

class VaultSession(
    private val client: VaultClient,
    private val store: VaultItemRepository,
    val id: String,
) : VaultController {

    /** Decrypted notes, keyed by item id. */
    private val notes = LinkedHashMap<String, VaultNote>()

    private var vaultKey: ByteArray? = null
    private var keyVersion: Int = 0

    // --- Pull -----------------------------------------------------------------------------------

    private suspend fun pull() {
        val response = try {
            client.items(store.lastVersion())
        } catch (e: VaultApiException) {
            // A "vault_plan" error ends the pull quietly: nothing is stored and the last pulled
            // version stays where it was.
            if (e.error == "vault_plan") return
            throw e
        }

        // The key is read once, so every item in this response is checked against the same key.
        val key = vaultKey
        for (item in response.items) {
            // Don't clobber a dirty local item with an incoming remote version.
            val local = store.find(item.id)
            if (local != null && local.dirty) continue

            if (item.blob == null) {
                // Hard delete: drop the stored item and any cached note.
                store.remove(item.id)
                notes.remove(item.id)
                continue
            }

            // Store the encrypted item; it only decrypts once the matching key is held.
            val blob = item.blob
            store.put(
                StoredVaultItem(item.id, item.version, item.keyVersion, blob, dirty = false),
            )
            // Decrypt only when the held key matches this item's key version.
            if (key != null && item.keyVersion == keyVersion) {
                val note = decrypt(key, item.id, blob)
                // A null from decrypt also evicts any cached note, so stale plaintext from an
                // older version is not kept.
                if (note != null) notes[item.id] = note else notes.remove(item.id)
            }
        }

        store.saveState(lastPulled = response.latestVersion, rolloverJson = store.stateJson())
    }

    private suspend fun pushQuietly() {
        try {
            push()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; only other exceptions are
            // swallowed.
            throw ce
        } catch (_: Exception) {
            // A failed push is ignored here.
        }
    }

}
