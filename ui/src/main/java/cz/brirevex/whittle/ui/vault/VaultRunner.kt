package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultFailure
import cz.brirevex.whittle.core.sync.vault.VaultFailureReason
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.vault_error_locked
import cz.brirevex.whittle.ui.resources.vault_error_no_device
import cz.brirevex.whittle.ui.resources.vault_error_offline
import cz.brirevex.whittle.ui.resources.vault_error_other
import cz.brirevex.whittle.ui.resources.vault_error_plan
import cz.brirevex.whittle.ui.resources.vault_error_reauth
import cz.brirevex.whittle.ui.resources.vault_error_wrong_password
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/**
 * Runs vault operations: clears the error, runs the [block] in a new coroutine in
 * [scope], and reports a failure through [onError] as user-facing text.
 * A [VaultFailure] is mapped by its [VaultFailureReason]; a cancelled one is ignored.
 * Any other exception is reported as [Res.string.vault_error_other].
 *
 * [wrongSecret] is the text used for [VaultFailureReason.WRONG_SECRET].
 */
class VaultRunner(
    private val scope: CoroutineScope,
    private val onError: (String?) -> Unit,
) {
    fun run(
        wrongSecret: StringResource = Res.string.vault_error_wrong_password,
        block: suspend () -> Unit,
    ) {
        scope.launch {
            // The old error is cleared before the block runs, so a stale message does not linger
            // during a new attempt.
            onError(null)
            try {
                block()
            } catch (e: CancellationException) {
                // This rethrows cancellation ahead of the broader catches. Otherwise catch
                // Exception would swallow it and report a stopped coroutine as an error.
                throw e
            } catch (failure: VaultFailure) {
                // A cancelled failure reports nothing and leaves the error cleared.
                if (failure.reason == VaultFailureReason.CANCELLED) return@launch
                onError(getString(messageFor(failure.reason, wrongSecret)))
            } catch (e: Exception) {
                onError(getString(Res.string.vault_error_other))
            }
        }
    }

    private fun messageFor(reason: VaultFailureReason, wrongSecret: StringResource): StringResource =
        when (reason) {
            // Only this text varies per call, through run's wrongSecret.
            VaultFailureReason.WRONG_SECRET -> wrongSecret
            VaultFailureReason.OFFLINE -> Res.string.vault_error_offline
            VaultFailureReason.PLAN -> Res.string.vault_error_plan
            VaultFailureReason.REAUTHENTICATE -> Res.string.vault_error_reauth
            VaultFailureReason.LOCKED -> Res.string.vault_error_locked
            VaultFailureReason.NO_DEVICE -> Res.string.vault_error_no_device
            // CANCELLED only keeps the when exhaustive; run returns before reaching it.
            VaultFailureReason.CANCELLED, VaultFailureReason.OTHER -> Res.string.vault_error_other
        }
}
