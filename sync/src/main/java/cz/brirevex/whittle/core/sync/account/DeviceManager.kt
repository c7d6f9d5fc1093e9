package cz.brirevex.whittle.core.sync.account

import cz.brirevex.whittle.core.sync.auth.SecretStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val DEVICE_TOKEN_KEY = "whittle-device-token"

/**
 * Persists this install's registered device token and exposes the current [alert] for the UI
 * to render (login-required or a device revocation).
 *
 * Registration goes through [AccountClient.register] directly.
 */
class DeviceManager(
    private val secretStore: SecretStore,
    private val installId: () -> String,
    private val deviceName: () -> String,
    private val platform: String,
    private val storageKey: String = DEVICE_TOKEN_KEY,
) {
    private val mutex = Mutex()
    private var cachedToken: String? = null
    private var loaded = false

    private val _alert = MutableStateFlow<DeviceAlert?>(null)
    val alert: StateFlow<DeviceAlert?> = _alert.asStateFlow()

    /** The persisted device token, or null when this install has never registered (or was forgotten). */
    fun token(): String? {
        // A separate flag is needed because null is a valid loaded value; without it an
        // unregistered install would hit the store on every call.
        if (!loaded) {
            cachedToken = secretStore.read(storageKey)
            loaded = true
        }
        return cachedToken
    }

    /** Registers this install, persisting the issued token. Throws on failure (no alert is
     *  raised here — the caller decides whether/how to surface it). */
    suspend fun register(client: AccountClient): String = mutex.withLock { registerLocked(client) }

    /** The persisted token, registering this install now if it has none yet. Returns null on
     *  a failed registration, except for cancellation and a reauthentication demand, which
     *  propagate. [registerLocked] does all the actual work once the mutex is held. */
    suspend fun tokenOrRegister(client: AccountClient): String? = mutex.withLock {
        // Checked under the lock, so concurrent callers register once; later ones see the token
        // just saved.
        token() ?: try {
            registerLocked(client)
        } catch (e: CancellationException) {
            // Rethrown first so the catch-all below does not turn a cancelled coroutine into a
            // null token.
            throw e
        } catch (e: DeviceRejectedException) {
            // A reauthentication demand must reach the caller rather than be swallowed.
            if (e.error == DeviceErrors.REAUTHENTICATION_REQUIRED) throw e
            null
        } catch (e: Exception) {
            // Every other failure ends as null; callers must expect a missing token.
            null
        }
    }

    /** Caller must already hold [mutex]. The single real registration path — [register] and
     *  [tokenOrRegister] both funnel through this, so the mutex is never taken twice. */
    private suspend fun registerLocked(client: AccountClient): String {
        val id = installId()
        // A blank name falls back to the platform string.
        val name = deviceName().ifBlank { platform }
        val token = client.register(RegisterDeviceRequest(id, name, platform)).deviceToken
        // Persisted before caching: if saving throws, the cache keeps its previous value.
        secretStore.save(storageKey, token)
        cachedToken = token
        loaded = true
        return token
    }

    /**
     * Examines a device-rejection and raises/handles the matching alert. Returns true when
     * the rejection was device-specific (so the caller can abort rather than fall through to
     * a generic message), false otherwise.
     */
    fun onRejected(e: DeviceRejectedException): Boolean = when (e.error) {
        DeviceErrors.REVOKED -> {
            // Overrides whatever alert is currently shown.
            _alert.value = DeviceAlert.REVOKED
            true
        }
        DeviceErrors.TOKEN_REQUIRED, DeviceErrors.REAUTHENTICATION_REQUIRED -> {
            // Only raised when no other alert is already showing.
            if (_alert.value == null) _alert.value = DeviceAlert.LOGIN_REQUIRED
            true
        }
        DeviceErrors.UNKNOWN -> {
            // The stored token is not known; drop it so the next attempt registers afresh.
            forgetToken()
            true
        }
        else -> {
            // An unrecognised code is not treated as device-specific.
            false
        }
    }

    /** Requires a fresh login. */
    fun requireLogin() {
        // Never replaces an alert already showing, such as REVOKED.
        if (_alert.value == null) _alert.value = DeviceAlert.LOGIN_REQUIRED
    }

    /** Drops the persisted token and clears any lingering alert — the next
     *  sign-in re-registers from scratch. */
    fun clear() {
        forgetToken()
        // Also lifts a REVOKED alert, which onRejected never clears.
        _alert.value = null
    }

    private fun forgetToken() {
        secretStore.delete(storageKey)
        cachedToken = null
        // Marked loaded so token() returns null from here on instead of re-reading the store it
        // just emptied.
        loaded = true
    }
}
