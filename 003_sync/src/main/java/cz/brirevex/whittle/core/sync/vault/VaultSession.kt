package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import kotlin.concurrent.Volatile
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The signed-in user's vault, as a session.
 *
 * An inactivity timer locks the session after [autoLockAfter].
 */
class VaultSession(
    override val id: String,
    private val client: VaultClient,
    private val store: VaultItemRepository,
    private val deviceKeys: VaultDeviceKeys,
    private val installId: String,
    /** True if an account is signed in. */
    private val isSignedIn: suspend () -> Boolean,
    private val scope: CoroutineScope,
    private val autoLockAfter: () -> Duration = { 5.minutes },
    private val clock: Clock = Clock.System,
    /** Fresh KDF params for the server row. */
    private val kdfParams: () -> VaultKdfParams = { VaultCrypto.newKdfParams() },
    /** Where vault crypto runs. */
    private val cryptoDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /** Confirms the user's identity for the given install id. */
    private val confirmIdentity: suspend (installId: String) -> Unit = { },
    /** Whether the account itself is password-backed. */
    private val accountUsesPassword: () -> Boolean = { true },
) : VaultController {
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    // State cached from the server.
    private var serverState: VaultState? = null
    private var stateLoaded = false
    private var triedServer = false
    private var vaultKey: ByteArray? = null
    private var keyVersion = 0
    private var keyChanged = false
    private val notes = LinkedHashMap<String, VaultNote>()
    private val orphanedEdits = LinkedHashMap<String, VaultNote>()
    private var pendingUpload = false
    /** The account name. */
    private var name: String? = null
    private var nameLoaded = false
    // The idle timer reads this from its own coroutine, possibly on another thread.
    @Volatile
    private var lastActivity = clock.now()

    private val _state = MutableStateFlow(VaultUiState())
    override val state: StateFlow<VaultUiState> = _state.asStateFlow()

    init {
        // Locks the vault once idle.
        scope.launch {
            while (isActive) {
                // The check runs every 15 seconds, so locking can land up to 15 seconds past the
                // limit: with the 5-minute default, the vault locks after 5:00 to 5:15 of
                // idleness.
                delay(15.seconds)
                val unlocked = vaultKey != null
                // autoLockAfter is read on every tick, so a changed setting takes effect without
                // restarting the timer.
                if (unlocked && clock.now() - lastActivity > autoLockAfter()) lock()
            }
        }
    }

    override suspend fun refresh() {
        action { refreshLocked(strict = true) }
    }

    /** A background sync: it runs under the mutex so a concurrent unlock or save can't interleave
     * with it, and failures are swallowed so a server hiccup doesn't surface as an error. */
    suspend fun syncInBackground() {
        try {
            mutex.withLock {
                refreshLocked(strict = false)
                // Recomputed from the store's dirty items after each refresh, so the published
                // state reflects local edits not yet uploaded.
                pendingUpload = store.dirty().isNotEmpty()
                publish()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all so that cancelling the caller or scope
            // still stops the sync instead of being silently swallowed.
            throw e
        } catch (e: Exception) {
        }
    }
}
