package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/**
 * Beta status of the account: the current round, if any, and the account's state in it.
 */
@Serializable
data class BetaStatus(
    val round: BetaRoundInfo? = null,
    val state: BetaState = BetaState.NONE,
) {
    /** True only when there is a round and the account is approved for it. */
    val tester: Boolean get() = round != null && state == BetaState.APPROVED

    /**
     * True when the round is closed and this account is not a tester.
     */
    val blocked: Boolean get() = round?.closed == true && !tester

    /**
     * Whether the account may submit interest: from `none`, and again from `interested` while the round
     * is open for requests. Never from `declined`, `requested`, or `approved`.
     */
    val canRequest: Boolean
        get() = when (state) {
            // NONE may request even when round is null.
            BetaState.NONE -> true
            // These states block a new request whatever the round says.
            BetaState.DECLINED, BetaState.REQUESTED, BetaState.APPROVED -> false
            // With no round, an interested account cannot request again; otherwise the round's
            // openForRequests flag decides.
            BetaState.INTERESTED -> round?.openForRequests ?: false
        }
}
