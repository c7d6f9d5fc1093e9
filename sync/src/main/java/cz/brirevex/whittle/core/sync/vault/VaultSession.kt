package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.StoredVaultItem
import cz.brirevex.whittle.core.storage.VaultItemRepository
import cz.brirevex.whittle.core.sync.SyncStatus
import cz.brirevex.whittle.core.sync.account.DeviceErrors
import cz.brirevex.whittle.core.sync.account.DeviceRejectedException
import cz.brirevex.whittle.core.sync.classifySyncError
import cz.brirevex.whittle.core.sync.isNetworkFailure
import kotlin.concurrent.Volatile
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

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
    /** Confirms the user's identity with the given account password. */
    private val confirmIdentity: suspend (accountPassword: String) -> Unit = { },
    /** Whether the account itself is password-backed. */
    private val accountUsesPassword: () -> Boolean = { true },
) : VaultController {
    /**
     * Unknown fields in input are ignored, and properties at their default value are still
     * written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Serializes every action; the mutex is not reentrant, so a block that calls action again
     * would suspend forever.
     */
    private val mutex = Mutex()

    // State cached from the server.
    private var serverState: VaultState? = null
    private var stateLoaded = false
    private var triedServer = false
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
    private var nameLoaded = false
    // The idle timer reads this from its own coroutine, possibly on another thread.
    @Volatile
    private var lastActivity: Instant = clock.now()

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

    override suspend fun setUp(password: String, name: String?): String = action {
        // A cached state is reused without refetching, so it can be stale.
        val current = serverState ?: fetchState()
        if (current.initialized) {
            throw VaultFailure(VaultFailureReason.OTHER, "Vault already exists")
        }
        if (!current.canWrite) throw VaultFailure(VaultFailureReason.PLAN)

        val key = VaultCrypto.newVaultKey()
        val params = kdfParams()
        val pwdPair = withContext(cryptoDispatcher) { passwordPair(password, params) }
        val recoveryCode = VaultCrypto.newRecoveryCode()
        val recKeyPair = VaultCrypto.recoveryKeyPair(recoveryCode)

        // Both envelopes wrap the same key at version 1, which must match the version passed to
        // setUnlocked below.
        val recipients = listOf(
            passwordRecipient(key, 1, pwdPair, params),
            recoveryRecipient(key, 1, recKeyPair.publicKey),
        )
        val control = VaultCrypto.controlPublicKey(key)
        // A null or blank name sends no encrypted name; otherwise surrounding whitespace is
        // trimmed first.
        val encName = if (name != null && name.isNotBlank()) VaultCrypto.encryptName(key, 1, id, name.trim()) else null
        client.setup(VaultSetupRequest(recipients, control, encName))

        // Fresh vault = no items.
        store.wipe()
        // Refetch after setup so the cached state describes the new vault instead of the pre-setup
        // one.
        val fresh = fetchState()
        applyState(fresh)
        setUnlocked(key, version = 1)
        recoveryCode
    }

    override suspend fun unlockWithPassword(password: String) = action {
        val fresh = serverState ?: fetchState()
        // Only the first password recipient is used.
        val recipient = fresh.recipients.firstOrNull { it.kind == VaultRecipientKind.PASSWORD }
            ?: throw VaultFailure(VaultFailureReason.OTHER, "No password recipient")
        val pair = withContext(cryptoDispatcher) { pair(password, recipient) }
        unlockWith(recipient, pair, fresh.keyVersion)
    }

    override suspend fun unlockWithDevice() {
        action {
            // Reuses the cached server state when present; recover always fetches fresh state.
            val current = serverState ?: fetchState()
            // A device recipient that is not paired for the current key version counts as no
            // device.
            val recipient = ownRecipient(current)?.takeIf { it.isPairedFor(current.keyVersion) }
                ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            val pair = deviceKeys.load() ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            unlockWith(recipient, pair, current.keyVersion)
            if (store.pairingPending()) {
                // Cleared before the removal is attempted, so a failed removal is not retried on a
                // later unlock.
                store.setPairingPending(false)
                // Best-effort cleanup of the pairing recipient; failures are ignored.
                try {
                    client.removeDevice(recipient.id)
                    applyState(fetchState())
                } catch (e: CancellationException) {
                    // Cancellation must propagate; only other failures of the cleanup are
                    // swallowed.
                    throw e
                } catch (e: Exception) {
                }
            }
        }
    }

    override suspend fun recover(recoveryCode: String, newPassword: String) {
        action {
            val current = fetchState()
            val recipient = current.recipients.firstOrNull { it.kind == VaultRecipientKind.RECOVERY }
                ?: throw VaultFailure(VaultFailureReason.OTHER, "No recovery recipient")
            val pair = VaultCrypto.recoveryKeyPair(recoveryCode)
            unlockWith(recipient, pair, current.keyVersion)
            setPassword(newPassword)
        }
    }

    override fun lock() {
        // Zero the key bytes before dropping the reference so they do not linger in the array.
        vaultKey?.fill(0)
        vaultKey = null
        notes.clear()
        publish()
    }

    override fun touch() {
        lastActivity = clock.now()
    }

    @OptIn(ExperimentalUuidApi::class)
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
        if (existing.version == 0L) store.remove(id) else store.put(existing.copy(blob = null, dirty = true))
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
        client.rename(VaultRenameRequest(keyVersion = keyVersion, nameBlob = encrypted))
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

    override suspend fun enableDeviceUnlock() {
        action {
            // The key bytes are obtained before any server call, because the recipient entry below
            // is built from them.
            val keyBytes = requireWritableKey()
            // This uses the cached server state when there is one and fetches only when nothing
            // has been fetched yet.
            val current = serverState ?: fetchState()
            val deviceId = current.currentDeviceId ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            // Enabling device unlock also clears any pending pairing request.
            store.setPairingPending(false)
            // Reuse the stored key pair when there is one, otherwise create it.
            val keys = (if (deviceKeys.publicKey() != null) deviceKeys.load() else null)
                ?: deviceKeys.create()
            client.registerDeviceKey(VaultCrypto.encode(keys.publicKey))
            // The request lists only this device's recipient, written for the current keyVersion.
            client.setRecipients(
                VaultRecipientsRequest(
                    keyVersion,
                    listOf(deviceRecipient(deviceId, keyBytes, keyVersion, keys.publicKey)),
                )
            )
            // Fetch again so that the applied state reflects the changes just made.
            applyState(fetchState())
        }
    }

    override suspend fun disableDeviceUnlock() {
        action {
            val current = serverState ?: fetchState()
            val deviceId = current.currentDeviceId ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
            client.removeDevice(deviceId)
            applyState(fetchState())
        }
    }

    override suspend fun requestPairing(): String = action {
        // This always fetches fresh state, never the cached one.
        val current = fetchState()
        if (current.currentDeviceId == null) throw VaultFailure(VaultFailureReason.NO_DEVICE)
        // The device keeps the private half; the pairing code is derived
        // from the public key.
        val publicKey = deviceKeys.publicKey()
            ?: deviceKeys.create().publicKey
        client.registerDeviceKey(VaultCrypto.encode(publicKey))
        // Remember locally that a pairing request is pending.
        store.setPairingPending(true)
        applyState(fetchState())
        // The code comes from the same public key registered above.
        VaultCrypto.pairingCode(publicKey)
    }

    /**
     * Approves a device that is requesting its [VaultRecipientKind.DEVICE] recipient
     * by adding it as a recipient of the current key.
     */
    override suspend fun approveDevice(id: String) {
        action {
            val key = requireWritableKey()
            // The cached server state is reused and fetched only when none is held yet.
            val state = serverState ?: fetchState()
            val recipient = state.recipients.firstOrNull {
                it.id == id && it.kind == VaultRecipientKind.DEVICE
            } ?: throw VaultFailure(VaultFailureReason.OTHER, "No such request")
            client.setRecipients(
                VaultRecipientsRequest(
                    keyVersion,
                    listOf(deviceRecipient(id, key, keyVersion, VaultCrypto.decode(recipient.publicKey))),
                ),
            )
            // The state is refetched so the UI reflects the server after the change.
            applyState(fetchState())
        }
    }

    override suspend fun removeDevice(id: String) {
        action {
            client.removeDevice(id)
            applyState(fetchState())
        }
    }

    override suspend fun deleteVault(accountPassword: String) {
        try {
            confirmIdentity(accountPassword)
        } catch (e: CancellationException) {
            // Rethrown first so coroutine cancellation propagates instead of becoming a
            // VaultFailure.
            throw e
        } catch (e: Exception) {
            // The classifier only sorts network failures, so anything but an I/O failure (e.g. a
            // rejected password) is not taken as offline.
            val status = if (isNetworkFailure(e)) classifySyncError(e) else null
            val offline = status == SyncStatus.NO_NETWORK || status == SyncStatus.SERVER_UNREACHABLE
            // Offline errors win over everything else; otherwise a failed confirmation counts as a
            // wrong password only for password accounts, and as a cancellation for the rest.
            val reason = when {
                offline -> VaultFailureReason.OFFLINE
                accountUsesPassword() -> VaultFailureReason.WRONG_SECRET
                else -> VaultFailureReason.CANCELLED
            }
            throw VaultFailure(reason, e.message ?: e::class.simpleName.orEmpty(), e)
        }
        return resetVault()
    }

    /**
     * Deletes the open vault with a request signed by the vault key ([VaultDeleteRequest]).
     * A non-null `password` confirms through the password recipient; null confirms with this
     * device's own recipient.
     */
    override suspend fun deleteOpenVault(password: String?): Unit =
        action {
            val key = vaultKey ?: throw VaultFailure(VaultFailureReason.LOCKED)
            // The cached server state is used when present. It is fetched only if none is held
            // yet.
            val current = serverState ?: fetchState()
            // Open a recipient wrap and compare the result with the key held, so the caller
            // proves knowledge of the vault key.
            val confirmed =
                if (password != null) {
                    val recipient =
                        current.recipients.firstOrNull { it.kind == VaultRecipientKind.PASSWORD }
                            ?: throw VaultFailure(
                                VaultFailureReason.OTHER,
                                "No password recipient",
                            )
                    val pair = withContext(cryptoDispatcher) { confirmedPair(password, recipient) }
                    VaultCrypto.open(
                        recipient.wrap ?: throw VaultFailure(VaultFailureReason.OTHER),
                        pair,
                        keyVersion,
                    )
                } else {
                    // Device confirm: only allowed when the device keys require user presence.
                    if (!deviceKeys.requiresUserPresence) {
                        throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    }
                    // A recipient not paired for the current keyVersion counts as no device.
                    val mine = ownRecipient(current)?.takeIf { it.isPairedFor(keyVersion) }
                        ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    val pair = deviceKeys.load() ?: throw VaultFailure(VaultFailureReason.NO_DEVICE)
                    VaultCrypto.open(mine.wrap!!, pair, keyVersion)
                }
            // A mismatch means the password or device wrap opened some other key, so nothing is
            // sent to the server.
            if (!confirmed.contentEquals(key)) {
                throw VaultFailure(VaultFailureReason.WRONG_SECRET)
            }
            // Whole epoch seconds. The same keyVersion and timestamp go into both the signed
            // message and the request, so the signature covers exactly what is sent.
            val timestamp = clock.now().epochSeconds
            val signature =
                VaultCrypto.signControl(key, VaultCrypto.deleteMessage(keyVersion, timestamp))
            client.deleteSigned(VaultDeleteRequest(keyVersion, timestamp, signature))
            // Local data is dropped only after the server accepts the delete. If deleteSigned
            // throws, the local vault stays as it was.
            forgetLocalVault()
            applyState(fetchState())
        }

    /**
     * Resets the vault on the server, then drops the local copy and applies the fresh state.
     */
    private suspend fun resetVault() {
        action {
            client.reset()
            // As with delete, local data is forgotten only if the server reset succeeded.
            forgetLocalVault()
            applyState(fetchState())
        }
    }

    suspend fun loadCached(): Unit =
        mutex.withLock {
            loadCachedState()
            publish()
        }

    suspend fun forget() =
        mutex.withLock {
            forgetLocalVault()
            serverState = null
            // Publishing last, still under the lock, means the change goes out only after every
            // field is reset.
            publish()
        }

    suspend fun onSignedOut() =
        mutex.withLock {
            forgetLocalVault()
            // Unlike forget, sign-out also drops the device keys and resets the loaded and
            // tried-server flags.
            deviceKeys.clear()
            serverState = null
            stateLoaded = true
            triedServer = false
            publish()
        }

    // Runs a block under the session mutex, maps failures to VaultFailure and records the
    // pending-upload state.
    private suspend fun <T> action(block: suspend () -> T): T = mutex.withLock {
        try {
            // Every action is user activity for the idle timer.
            touch()
            _state.update { it.copy(busy = true) }
            loadCachedState()
            block()
        } catch (e: CancellationException) {
            // Cancellation must pass through unchanged; otherwise the generic Exception branch
            // below would turn it into an OFFLINE or OTHER failure.
            throw e
        } catch (failure: VaultFailure) {
            // Already classified, so rethrow as is rather than wrapping it again as OTHER.
            throw failure
        } catch (e: VaultCryptoException) {
            // A local unseal/unwrap failure is reported as a wrong secret.
            throw VaultFailure(VaultFailureReason.WRONG_SECRET, e.message.orEmpty(), e)
        } catch (e: VaultApiException) {
            val reason = when (e.error) {
                "vault_plan", "http_402" -> VaultFailureReason.PLAN
                else -> VaultFailureReason.OTHER
            }
            throw VaultFailure(reason, e.message ?: e.error, e)
        } catch (e: DeviceRejectedException) {
            // A step-up request surfaces as REAUTHENTICATE; every other device rejection is OTHER.
            val reason = when (e.error) {
                DeviceErrors.REAUTHENTICATION_REQUIRED -> VaultFailureReason.REAUTHENTICATE
                else -> VaultFailureReason.OTHER
            }
            throw VaultFailure(reason, e.message ?: e.error, e)
        } catch (e: Exception) {
            // Any other escape is classified via the shared sync taxonomy: network problems map to
            // OFFLINE, the rest to OTHER. Only I/O failures are network problems to classify.
            val reason = when (if (isNetworkFailure(e)) classifySyncError(e) else null) {
                SyncStatus.NO_NETWORK, SyncStatus.SERVER_UNREACHABLE -> VaultFailureReason.OFFLINE
                else -> VaultFailureReason.OTHER
            }
            // Falls back to the exception's class name when there is no message.
            throw VaultFailure(reason, e.message ?: e::class.simpleName.orEmpty(), e)
        } finally {
            // Keep the previous flag if the dirty-item query fails.
            pendingUpload = runCatching {
                // Checked even after a failure, so the flag still reports local edits waiting to
                // upload.
                store.dirty().isNotEmpty()
            }.getOrDefault(pendingUpload)
            publish(busy = false)
        }
    }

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
        val own = ownRecipient(fresh)?.takeIf { it.isPairedFor(fresh.keyVersion) }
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
            val payload = json.decodeFromString(VaultNotePayload.serializer(), VaultCrypto.decryptItem(key, keyVersion, id, blob).decodeToString())
            VaultNote(id, payload.title, payload.markdown, payload.folder, payload.tags, payload.updatedAt, payload.kind)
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

        store.saveState(lastVersion = response.latestVersion, stateJson = store.stateJson())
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

    /**
     * Sends dirty local items to the server and applies the per-item results. A rejected local
     * edit is kept as a conflict copy; in that case one more round is pushed.
     */
    @OptIn(ExperimentalUuidApi::class)
    private suspend fun push(round: Int = 0) {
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
            if (e.error != VaultErrors.KEY_VERSION) throw e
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
            if (e.error == VaultErrors.KEY_VERSION || e.error == VaultErrors.INVALID) return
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
    private fun VaultRecipientDto.isPairedFor(version: Int): Boolean =
        this.wrap != null && this.keyVersion == version

    /** A password row, wrapping [key] to the key pair's public key. */
    private fun passwordRecipient(
        key: ByteArray,
        version: Int,
        pair: VaultKeyPair,
        kdf: VaultKdfParams,
    ) = VaultRecipientUpsert(
        id = VAULT_PASSWORD_ID,
        kind = VaultRecipientKind.PASSWORD,
        publicKey = VaultCrypto.encode(pair.publicKey),
        wrap = VaultCrypto.seal(key, pair.publicKey, version),
        kdf = kdf,
    )

    /** A recovery-key row. */
    private fun recoveryRecipient(key: ByteArray, version: Int, publicKey: ByteArray) =
        VaultRecipientUpsert(
            id = VAULT_RECOVERY_ID,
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
        id = clientId,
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
                val paired = r.isPairedFor(server!!.keyVersion)
                // Names fall back to the first 8 characters of the id; needsPairing is always the
                // inverse of paired.
                VaultDevice(
                    id = r.id,
                    name = r.deviceName ?: r.id.take(8),
                    platform = r.platform,
                    paired = paired,
                    pending = !paired,
                    pairingCode = VaultCrypto.pairingCode(VaultCrypto.decode(r.publicKey)),
                    current = r.id == server.currentDeviceId,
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
                deviceUnlockAvailable = own != null && own.isPairedFor(server!!.keyVersion),
                deviceUnlockIsBiometric = deviceKeys.requiresUserPresence,
                deviceUnlockName = deviceKeys.presenceName,
                accountUsesPassword = accountUsesPassword(),
                ownPairingCode = own?.takeIf { !it.isPairedFor(server!!.keyVersion) }
                    ?.let { VaultCrypto.pairingCode(VaultCrypto.decode(it.publicKey)) },
                devices = siblings,
                pendingUpload = pendingUpload,
                // The key-changed hint surfaces only while locked.
                keyChanged = keyChanged && !unlocked,
                busy = busy ?: it.busy,
                name = name,
            )
        }
    }

    /** Set-up: derive the key pair from the password. */
    private fun passwordPair(
        password: String,
        kdf: VaultKdfParams,
    ) = VaultCrypto.passwordKeyPair(password, kdf)

    /** Unlock-with-password: derive the key pair from the password and the recipient's
     *  KDF parameters. */
    private fun pair(
        password: String,
        recipient: VaultRecipientDto,
    ): VaultKeyPair {
        // A recipient whose kdf is null throws NullPointerException here, before any key derivation
        // starts.
        val kdf = recipient.kdf!!
        return VaultCrypto.passwordKeyPair(password, kdf)
    }

    /** Vault delete: derive the key pair from the password and the recipient's KDF parameters. */
    private fun confirmedPair(
        password: String,
        recipient: VaultRecipientDto,
    ): VaultKeyPair {
        // Throws NullPointerException when this recipient has no KDF parameters, so derivation never
        // runs without them.
        val kdf = recipient.kdf!!
        return VaultCrypto.passwordKeyPair(password, kdf)
    }
}
