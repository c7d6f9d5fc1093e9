package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class VaultSession(
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val isSignedIn: suspend () -> Boolean,
) : VaultController {

    /**
     * Unknown fields in stored JSON are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    //  serverState is the last applied server snapshot.
    private var serverState: VaultState? = null
    private var stateLoaded = false
    private var triedServer = false
    private var vaultKey: ByteArray? = null
    private var name: String? = null
    private var nameLoaded = false

    //  cache hydration and names ----------------------------------------

    /** Loads the cached state (once) and the cached name (once); a cached state that fails to decode counts as absent. */
    private suspend fun loadCachedState() {
        if (stateLoaded) return
        // Set before decoding, so a corrupt cached state is tried once and then stays absent.
        stateLoaded = true
        serverState = store.stateJson()?.let {
            runCatching { json.decodeFromString<VaultState>(it) }.getOrNull()
        }

        if (!nameLoaded) {
            name = store.name()
            nameLoaded = true
        }
    }

    private suspend fun refreshLocked(strict: Boolean) {
        loadCachedState()

        if (!isSignedIn()) {
            publish()
            return
        }

        val fresh = try {
            fetchState()
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic Exception catch below would otherwise
            // swallow it as a fetch failure.
            throw e
        } catch (e: Exception) {
            // The server counts as tried even when the fetch fails.
            triedServer = true
            publish()
            // In strict mode a failure is only swallowed when a cached state exists.
            if (strict && serverState == null) throw e
            return
        }
        applyState(fresh)
        if (!fresh.initialized) return

        if (fresh.canRead) pull()

        // Without a vault key nothing can be re-encrypted, pushed or rotated, so only the current
        // state is published.
        if (vaultKey == null) {
            publish()
            return
        }
        reencryptOrphans()
        // push strictly after reencryptOrphans.
        push()
        if (serverState?.rotationNeeded == true && serverState?.canWrite == true) rotate()

        publish()
    }

    /** The state as [VaultClient.state] returns it; marks the server as tried. */
    private suspend fun fetchState(): VaultState =
        client.state().also { triedServer = true }
}
