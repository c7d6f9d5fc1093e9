/*
 * Serves as the buy action for a plan offer. It switches to Loading at once, runs the store
 * purchase in the given scope, then maps the result onto the shared state holders. A completed
 * purchase reports the new plan and records its tier. A failure stores its message for the error
 * view, and a cancellation restores the last ready offers.
 */
package cz.brirevex.whittle.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.PlanOffer
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.PurchaseResult
import cz.brirevex.whittle.core.sync.account.StorePurchases
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** CTA nákupu: mapování výsledku na [PlansState][cz.brirevex.whittle.ui.PlansState]. */
internal class PlanBuyHandler(
    private val scope: CoroutineScope,
    private val store: StorePurchases,
    private val onPlanChanged: (AccountPlan) -> Unit,
    private val pendingText: String,
    private val security: AccountSecurity,
    private val uriHandler: UriHandler,
    private val onDismiss: () -> Unit,
    private val errorText: String,
    private val doneTier: MutableState<PlanTier?>,
    private val state: MutableState<PlansState>,
    private val failure: MutableState<String?>,
    private val lastReady: MutableState<PlansState.Ready?>,
) : (PlanOffer) -> Unit {
    override fun invoke(offer: PlanOffer) {
        // Set before launching so the screen shows progress while the purchase suspends.
        state.value = PlansState.Loading
        scope.launch {
            when (val r = store.buy(offer)) {
                is PurchaseResult.Done -> {
                    onPlanChanged(r.plan)
                    doneTier.value = r.plan.tier
                    state.value = PlansState.Done
                }
                PurchaseResult.Pending -> {
                    state.value = PlansState.Message(pendingText)
                }
                is PurchaseResult.Failed -> {
                    // Stored before switching to Error, so the error view finds the message once
                    // it appears.
                    failure.value = r.message
                    state.value = PlansState.Error
                }
                // Back to the offers the user just left; nothing changed.
                PurchaseResult.Cancelled -> {
                    // If no offers were ready yet, falls back to Loading.
                    state.value = lastReady.value ?: PlansState.Loading
                }
            }
        }
    }
}
