package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.StoredVaultItem
import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Suppress("LongParameterList")
class VaultSession(
    private val id: String,
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val installId: String,
) : VaultController {

    override val state: StateFlow<VaultUiState> = MutableStateFlow<VaultUiState>(VaultUiState.Opening)

    private val notes = LinkedHashMap<String, VaultNote>()
    private var serverState: VaultState? = null

    /** Vault key while unlocked, null otherwise. */
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0

    /**
     * Sends dirty local items to the server and applies the per-item results. A rejected local
     * edit is kept as a conflict copy; in that case one more round is pushed.
     */
    @OptIn(ExperimentalUuidApi::class)
    private suspend fun push(round: Int) {
        val key = vaultKey ?: return
        if (serverState?.canWrite != true) return

        val dirty = store.dirty()
        if (dirty.isEmpty()) return

        // Items encrypted with an older key version are not sent.
        val upserts = dirty
            .filter { it.blob != null && it.keyVersion == keyVersion }
            .map { VaultItemUpsert(it.id, it.version, it.keyVersion, it.blob!!) }
        // Deletes carry no blob, so they are sent regardless of key version.
        val deletes = dirty
            .filter { it.blob == null }
            .map { VaultItemDelete(it.id, it.version) }
        if (upserts.isEmpty() && deletes.isEmpty()) return

        val response = try {
            client.push(VaultPushRequest(installId, upserts, deletes))
        } catch (e: VaultApiException) {
            // Any other API error propagates to the caller.
            if (e.error != "vault_key_version") throw e
            // The vault key was rotated elsewhere: reload the server state instead.
            applyState(fetchState())
            return
        }

        var conflicted = false
        for (result in response.results) {
            // Results for items no longer stored locally are ignored.
            val local = store.find(result.id) ?: continue
            val server = result.item

            if (result.accepted) {
                if (local.blob == null) {
                    store.remove(result.id)
                } else {
                    // Keep the local version when the server returns no item; clearing dirty stops
                    // the item being resent.
                    store.put(local.copy(version = server?.version ?: local.version, dirty = false))
                }
                continue
            }

            val ours = notes[result.id]
            // A conflict copy needs local content and a decrypted note; a rejected local delete
            // just takes the server state.
            if (local.blob != null && ours != null) {
                val copy = ours.copy(Uuid.random().toString(), ours.title + " (konflikt)")
                writeLocal(copy, key, 0L)
                conflicted = true
            }

            if (server?.blob != null) {
                store.put(StoredVaultItem(server.id, server.version, server.keyVersion, server.blob, false))
                // The server item is always stored, but it enters notes only when it uses the
                // current key version.
                if (server.keyVersion == keyVersion) {
                    decrypt(key, server.id, server.blob)?.let { notes[server.id] = it }
                }
            } else {
                store.remove(result.id)
                notes.remove(result.id)
            }
        }

        // The round counter bounds recursion: conflict copies written in round 0 get one more
        // push, and copies made in round 1 wait for a later sync.
        if (conflicted && round == 0) {
            push(1)
        }
    }
}
