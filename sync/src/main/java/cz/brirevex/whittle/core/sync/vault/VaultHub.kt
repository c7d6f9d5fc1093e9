package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultListRepository
import cz.brirevex.whittle.core.sync.SyncStatus
import cz.brirevex.whittle.core.sync.classifySyncError
import cz.brirevex.whittle.core.sync.isNetworkFailure
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The shared-vault list: one screen, many vaults. The server list is the registry; each member
 * owns a [VaultSession] for its keys/runtime/data/actions.
 */
class VaultHub(
    private val client: VaultClient,
    private val listStore: VaultListRepository,
    private val deviceKeys: VaultDeviceKeys,
    private val isSignedIn: suspend () -> Boolean,
    private val scope: CoroutineScope,
    private val newSession: (String) -> VaultSession,
) : VaultsController {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val mutex = Mutex()
    private val sessions = linkedMapOf<String, VaultSession>()
    private val watchers = hashMapOf<String, Job>()
    /** Mint-in-flight ids a reconciling `list()` must not prune. */
    private val creating = linkedSetOf<String>()

    private var list: VaultListResponse? = null
    private var listLoaded = false
    private var triedServer = false
    private var signedOut = false

    private val _state = MutableStateFlow(VaultsUiState())
    override val state: StateFlow<VaultsUiState> = _state.asStateFlow()

    override fun vault(id: String): VaultController = sessions[id] ?: session(id)

    override suspend fun refresh() {
        mutex.withLock {
            _state.update { it.copy(busy = true) }
            try {
                loadCachedList()
                signedOut = !isSignedIn()
                if (!signedOut) {
                    try {
                        applyList(client.list())
                    } catch (e: CancellationException) {
                        // Rethrow cancellation so a cancelled refresh is not treated as a failed
                        // server fetch.
                        throw e
                    } catch (e: Exception) {
                        triedServer = true
                        // Only fail when nothing is shown. With a cached list the screen stays
                        // READY on stale data.
                        if (list == null) {
                            // Only I/O failures are network problems for the classifier to sort.
                            val offline = isNetworkFailure(e) && classifySyncError(e).let {
                                it == SyncStatus.NO_NETWORK || it == SyncStatus.SERVER_UNREACHABLE
                            }
                            throw VaultFailure(
                                if (offline) VaultFailureReason.OFFLINE else VaultFailureReason.OTHER,
                                e.message.orEmpty(), e,
                            )
                        }
                    }
                }
            } finally {
                // Publish in finally so busy is cleared even when the failure above propagates.
                publish(busy = false)
            }
        }
        // Push everything pending, outside the lock.
        sessions.values.toList().forEach { it.syncInBackground() }
    }

    suspend fun syncInBackground() {
        // Background callers only want the side effects, so every failure except cancellation is
        // dropped.
        try { refresh() } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun create(name: String, password: String): Pair<String, String> {
        val id = Uuid.random().toString()
        // Registered before the session exists, so a list() running between these steps keeps it.
        mutex.withLock { creating.add(id) } // a concurrent reconciling list() must not prune it
        try {
            val session = mutex.withLock { session(id) }
            session.refresh()
            val code = session.setUp(password, name)
            // Reload the list so the new vault appears with the server's data.
            mutex.withLock { runCatching { applyList(client.list()) }; publish() }
            return id to code
        } finally {
            // Cleared even when setUp throws. A later list() may then prune the half-made session.
            mutex.withLock { creating.remove(id) }
        }
    }

    /** Sign-out: notify every session, then wipe the registry and keys. */
    suspend fun onSignedOut() = mutex.withLock {
        sessions.values.forEach { it.onSignedOut() }
        watchers.values.forEach { it.cancel() }
        watchers.clear()
        sessions.clear()
        listStore.wipeAll()
        deviceKeys.clear()
        list = null
        // Marked loaded so the next refresh does not re-read the wiped cache.
        listLoaded = true
        triedServer = false
        signedOut = true
        publish()
    }

    // --- internals -----------------------------------------------------------

    private suspend fun loadCachedList() {
        if (listLoaded) return
        // Set before decoding, so an undecodable cache is read once and simply leaves the list
        // null.
        listLoaded = true
        list = listStore.listJson()?.let { runCatching { json.decodeFromString(VaultListResponse.serializer(), it) }.getOrNull() }
        // Load each member's caches so their names/phases show while offline.
        list?.vaults?.forEach { session(it.id).loadCached() }
    }

    private suspend fun applyList(fresh: VaultListResponse) {
        triedServer = true
        list = fresh
        listStore.saveListJson(json.encodeToString(VaultListResponse.serializer(), fresh))
        val live = fresh.vaults.map { it.id }.toSet()
        // Ensure sessions exist for members and have cached names.
        for (summary in fresh.vaults) if (summary.id !in sessions) session(summary.id).loadCached()
        // Forget vaults no longer listed, but never prune a mint still in flight —
        // its summary isn't in the list the server returned.
        for (gone in (sessions.keys - live).filter { it !in creating }) {
            // Removed sessions are told to forget their state, and their watchers stop.
            sessions.remove(gone)?.forget()
            watchers.remove(gone)?.cancel()
        }
    }

    /**
     * getOrPut keeps one session and one watcher per id.
     */
    private fun session(id: String): VaultSession = sessions.getOrPut(id) {
        val session = newSession(id)
        // Re-derive the hub affordances (locked/unlocked) when a session's state changes.
        watchers[id] = scope.launch { session.state.collect { publish() } }
        session
    }

    private fun publish(busy: Boolean? = null) {
        val current = list
        // Order matters: signed-out wins, and any list (even cached) means READY. OFFLINE needs a
        // tried server and no list.
        val phase = when {
            signedOut -> VaultsPhase.SIGNED_OUT
            current != null -> VaultsPhase.READY
            !listLoaded -> VaultsPhase.LOADING
            triedServer -> VaultsPhase.OFFLINE
            else -> VaultsPhase.LOADING
        }
        val items = current?.vaults.orEmpty().map { summary ->
            val sessionState = sessions[summary.id]?.state?.value
            VaultListItem(
                id = summary.id,
                name = sessionState?.name,
                createdAt = runCatching { Instant.parse(summary.createdAt) }.getOrNull(),
                unlocked = sessionState?.phase == VaultPhase.UNLOCKED,
            )
        }
        _state.update {
            it.copy(phase = phase, vaults = items, canWrite = current?.canWrite ?: false,
                busy = busy ?: it.busy)
        }
    }
}
