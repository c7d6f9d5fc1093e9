package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.storage.VaultItemRepository
import cz.brirevex.whittle.core.sync.SyncStatus
import cz.brirevex.whittle.core.sync.account.DeviceRejectedException
import cz.brirevex.whittle.core.sync.classifySyncError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class VaultSession(
    private val store: VaultItemRepository,
) : VaultController {
    /**
     * Serializes every action; the mutex is not reentrant, so a block that calls action again
     * would suspend forever.
     */
    private val mutex = Mutex()

    private val _state = MutableStateFlow(VaultUiState())

    private var pendingUpload: Boolean = false

    // Runs a block under the session mutex, maps failures to VaultFailure and records the
    // pending-upload state.
    private suspend fun <T> action(block: suspend () -> T): T = mutex.withLock {
        try {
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
                "reauthentication_required" -> VaultFailureReason.REAUTHENTICATE
                else -> VaultFailureReason.OTHER
            }
            throw VaultFailure(reason, e.message ?: e.error, e)
        } catch (e: Exception) {
            // Any other escape is classified via the shared sync taxonomy: network problems map to
            // OFFLINE, the rest to OTHER.
            val reason = when (classifySyncError(e)) {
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
}
