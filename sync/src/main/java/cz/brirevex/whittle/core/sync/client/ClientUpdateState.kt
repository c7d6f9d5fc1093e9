package cz.brirevex.whittle.core.sync.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holder for the first unsupported verdict reported.
 */
class ClientUpdateState {
    private val _unsupported = MutableStateFlow<ClientVerdict.Unsupported?>(null)
    val unsupported: StateFlow<ClientVerdict.Unsupported?> = _unsupported.asStateFlow()

    /**
     * Latches [verdict] if none is reported yet. When one already is, a variant
     * carrying [ClientVerdict.Unsupported.channelEnded] wins over the one
     * already latched — a channel retire outranks a version floor — preferring
     * the non-null url between the two.
     */
    fun report(verdict: ClientVerdict.Unsupported) {
        val current = _unsupported.value
        // Otherwise the latched verdict stays, even against a later higher min; only a missing url
        // is filled in.
        _unsupported.value = when {
            current == null -> verdict
            // An ended verdict replaces a latched floor verdict, taking the old url only when its
            // own is null.
            verdict.channelEnded && !current.channelEnded ->
                verdict.copy(url = verdict.url ?: current.url)
            else -> current.copy(url = current.url ?: verdict.url)
        }
    }
}
