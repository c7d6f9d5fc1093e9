package cz.brirevex.whittle.ui

import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.BillingInfo
import cz.brirevex.whittle.core.sync.account.PlanChangePreview
import cz.brirevex.whittle.core.sync.account.PlanOffer

/** UI state for the plans screen. */
sealed interface PlansState {
    /**
     * Shown before anything is known. Ready itself may still carry a null billing or plan, so the
     * screen has to handle both.
     */
    data object Loading : PlansState

    /** The account's billing info, its current plan and the price of each offer. */
    data class Ready(
        val billing: BillingInfo?,
        val plan: AccountPlan?,
        /** Offer → its formatted price. */
        val prices: Map<PlanOffer, String>,
    ) : PlansState

    /** Waiting for a payment to go through. */
    data object WaitingForPayment : PlansState

    /** A change to [offer] with its [preview], awaiting the user's confirmation. */
    data class ConfirmChange(val offer: PlanOffer, val preview: PlanChangePreview) : PlansState

    /** A request is in progress. */
    data object Working : PlansState

    /** The purchase or change went through; the new tier is held by the dialog. */
    data object Done : PlansState

    /** The purchase failed; the dialog holds the message. */
    data object Error : PlansState

    /** A line of feedback for the user. */
    data class Message(val text: String) : PlansState
}
