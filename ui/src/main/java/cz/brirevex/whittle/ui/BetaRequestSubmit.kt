package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.BetaStatus
import java.util.concurrent.CancellationException

/**
 * Submits a beta request with the trimmed note (`null` when blank), then clears
 * the sending flag and either reports the resulting status via [onDone] or
 * marks the request as failed.
 */
internal suspend fun submitBetaRequest(
    onDone: (BetaStatus) -> Unit,
    security: AccountSecurity,
    platform: String,
    note: MutableState<String>,
    sending: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // Any failure becomes null, which is then reported as failure; cancellation is rethrown so the
    // coroutine stops.
    val result = runCatching {
        val trimmed = note.value.trim()
        security.requestBeta(if (trimmed.isBlank()) null else trimmed, platform)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // Reset on both paths, before onDone runs.
    sending.value = false
    if (result != null) onDone(result)
    else failed.value = true
}
