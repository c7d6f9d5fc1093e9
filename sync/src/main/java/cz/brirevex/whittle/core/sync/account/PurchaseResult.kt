package cz.brirevex.whittle.core.sync.account

/**
 * Outcome of a purchase attempt.
 *
 * - [Done] — purchase completed with the resulting [AccountPlan].
 * - [Cancelled] — purchase was cancelled.
 * - [Pending] — purchase has not completed yet.
 * - [Failed] — purchase failed, with a message.
 */
sealed interface PurchaseResult {
    data class Done(val plan: AccountPlan) : PurchaseResult
    /**
     * Cancelled and Pending carry no data, so each is one shared instance and compares equal to
     * itself.
     */
    data object Cancelled : PurchaseResult
    data object Pending : PurchaseResult
    data class Failed(val message: String) : PurchaseResult
}
