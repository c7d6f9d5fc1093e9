/*
 * Shows a dialog that loads billing status, the current plan and store prices once, then offers
 * each paid tier monthly and yearly and drives the purchase through the states held in state. With
 * a store, a click goes to PlanBuyHandler. Without one, a click either opens a checkout URL and
 * polls the plan until the server reports it, or fetches a change preview, shows ConfirmChange and
 * applies the change only after OK. lastReady keeps the loaded Ready state so the title, the
 * cancel button and the active-subscription check can still read it while state shows progress, a
 * result or an error.
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.PlanChangePreview
import cz.brirevex.whittle.core.sync.account.PlanOffer
import cz.brirevex.whittle.core.sync.account.PlanSource
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.StorePurchases
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.cancel
import cz.brirevex.whittle.ui.resources.plan_loading
import cz.brirevex.whittle.ui.resources.plan_ok
import cz.brirevex.whittle.ui.resources.plan_unavailable
import cz.brirevex.whittle.ui.resources.plans_change
import cz.brirevex.whittle.ui.resources.plans_choose
import cz.brirevex.whittle.ui.resources.plans_confirm_change
import cz.brirevex.whittle.ui.resources.plans_done
import cz.brirevex.whittle.ui.resources.plans_error
import cz.brirevex.whittle.ui.resources.plans_monthly
import cz.brirevex.whittle.ui.resources.plans_pending
import cz.brirevex.whittle.ui.resources.plans_waiting
import cz.brirevex.whittle.ui.resources.plans_yearly
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds

/**
 * Lists the paid plans with a monthly and a yearly button each and buys or changes one.
 *
 * With a [store] the purchase goes through the store ([PlanBuyHandler]); without one through
 * Paddle: a new subscription opens Paddle's checkout in the browser and waits until the server
 * reports the plan, an existing Paddle subscription is changed after the user confirms the
 * previewed charge. Offers show only when the server allows that purchase rail.
 */
@Composable
fun PlansDialog(
    security: AccountSecurity,
    store: StorePurchases?,
    onDismiss: () -> Unit,
    onPlanChanged: (AccountPlan) -> Unit = {},
) {
    val state = remember { mutableStateOf<PlansState>(PlansState.Loading) }
    // Holds the Ready state from the initial load. state moves on to Working, Error and the rest,
    // so the title, the Cancel button and the Paddle check read this instead.
    val lastReady = remember { mutableStateOf<PlansState.Ready?>(null) }
    // The message of the last failed call. It stays null when the exception had no message, and
    // then errorText is shown instead.
    val failure = remember { mutableStateOf<String?>(null) }
    // The tier from the last finished change, shown by the Done text.
    val doneTier = remember { mutableStateOf<PlanTier?>(null) }
    // The Paddle offer whose checkout was opened; its arrival on the server ends the wait.
    val awaited = remember { mutableStateOf<PlanOffer?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val pendingText = stringResource(Res.string.plans_pending)
    val errorText = stringResource(Res.string.plans_error)

    // Runs once when the dialog enters composition. Each of the three reads fails on its own into
    // null or an empty map, so the dialog still reaches Ready, and a missing billing later shows
    // the unavailable text.
    LaunchedEffect(Unit) {
        val billing = runCatching { security.billing() }.getOrNull()
        val plan = runCatching { security.currentPlan() }.getOrNull()
        // Store prices come from the store; Paddle shows its prices on its own checkout page.
        val prices = store?.let { runCatching { it.prices() }.getOrNull() }.orEmpty()
        val ready = PlansState.Ready(billing, plan, prices)
        lastReady.value = ready
        state.value = ready
    }

    // Any failed purchase step ends here, replacing the dialog content with the error text.
    fun fail(e: Exception) {
        failure.value = e.message
        state.value = PlansState.Error
    }

    // Reports the new plan to the caller before the dialog switches to the Done text naming its
    // tier.
    fun finish(plan: AccountPlan) {
        onPlanChanged(plan)
        doneTier.value = plan.tier
        state.value = PlansState.Done
    }

    // The purchase path is picked by whether a store was passed in. Only the path without a store
    // is defined here.
    val buy: (PlanOffer) -> Unit = if (store != null) {
        PlanBuyHandler(
            scope, store, onPlanChanged, pendingText, security, uriHandler, onDismiss, errorText,
            doneTier, state, failure, lastReady,
        )
    } else {
        { offer ->
            val paddleActive = lastReady.value?.billing?.subscriptions
                ?.any { it.source == PlanSource.PADDLE && it.active } == true
            // Switches to the spinner before the call starts, so the offer buttons disappear and
            // can't be clicked twice.
            state.value = PlansState.Working
            scope.launch {
                try {
                    if (paddleActive) {
                        // An active Paddle subscription is only previewed here. The charge is
                        // shown for confirmation, and the change itself runs from the confirm
                        // button.
                        state.value = PlansState.ConfirmChange(offer, security.previewPaddleChange(offer.tier, offer.yearly))
                    } else {
                        // awaited is set only after the URL was opened, and before the state
                        // change, so the polling effect started by WaitingForPayment always finds
                        // the offer.
                        uriHandler.openUri(security.paddleCheckoutUrl(offer.tier, offer.yearly))
                        awaited.value = offer
                        state.value = PlansState.WaitingForPayment
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail(e)
                }
            }
        }
    }

    // While the checkout is open in the browser, the plan is re-read until the server has it.
    if (state.value == PlansState.WaitingForPayment) {
        // This effect exists only while the state is WaitingForPayment, so leaving that state
        // cancels the loop. It has no other exit than a matching plan.
        LaunchedEffect(Unit) {
            val offer = awaited.value ?: return@LaunchedEffect
            while (true) {
                delay(5.seconds)
                // A failed read is skipped and retried after the next five seconds.
                val plan = runCatching { security.currentPlan() }.getOrNull() ?: continue
                // Matching is by tier only, not by period. For example, buying a tier's yearly
                // offer ends the wait as soon as an active PADDLE plan of that tier is read.
                if (plan.active && plan.source == PlanSource.PADDLE && plan.tier == offer.tier) {
                    finish(plan)
                    return@LaunchedEffect
                }
            }
        }
    }

    // A local copy, so the lambdas below can smart-cast it to ConfirmChange and use its offer.
    val current = state.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            val plan = lastReady.value?.plan
            val hasStorePlan = plan != null && plan.active &&
                (plan.source == PlanSource.PADDLE || plan.source == PlanSource.PLAY)
            Text(stringResource(if (hasStorePlan) Res.string.plans_change else Res.string.plans_choose))
        },
        text = {
            when (current) {
                // Working covers both a preview or checkout request and a plan change in progress.
                PlansState.Loading, PlansState.Working -> CircularProgressIndicator()
                is PlansState.Ready -> PlanOffers(current, store != null, buy)
                PlansState.WaitingForPayment -> Text(stringResource(Res.string.plans_waiting))
                is PlansState.ConfirmChange -> Text(stringResource(Res.string.plans_confirm_change, formatAmount(current.preview)))
                // Without a recorded tier, the Done text gets an empty name.
                PlansState.Done -> Text(stringResource(Res.string.plans_done, doneTier.value?.let { stringResource(it.label()) }.orEmpty()))
                PlansState.Error -> Text(failure.value ?: errorText)
                is PlansState.Message -> Text(current.text)
            }
        },
        confirmButton = {
            if (current is PlansState.ConfirmChange) {
                // On a confirmation, OK applies the previewed change and then finishes, or fails,
                // like the other paths.
                TextButton(onClick = {
                    state.value = PlansState.Working
                    scope.launch {
                        try {
                            finish(security.changePaddlePlan(current.offer.tier, current.offer.yearly))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            fail(e)
                        }
                    }
                }) { Text(stringResource(Res.string.plan_ok)) }
            } else {
                // In every other state, OK only closes the dialog.
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.plan_ok)) }
            }
        },
        dismissButton = {
            if (current is PlansState.ConfirmChange) {
                // Cancel returns to the offers that were loaded. Loading is only the fallback when
                // nothing was loaded.
                TextButton(onClick = { state.value = lastReady.value ?: PlansState.Loading }) {
                    Text(stringResource(Res.string.cancel))
                }
            }
        },
    )
}

@Composable
private fun PlanOffers(ready: PlansState.Ready, viaStore: Boolean, onBuy: (PlanOffer) -> Unit) {
    // A null billing, meaning the read failed, counts the same as a rail the server has not
    // allowed.
    val billing = ready.billing
    // Offers show only when the server allows this build's purchase rail.
    if (billing == null || !(if (viaStore) billing.play else billing.paddle)) {
        Text(stringResource(Res.string.plan_unavailable))
        return
    }
    val plan = ready.plan
    // The first active subscription of any source. Its period decides which of the current tier's
    // two buttons is disabled.
    val currentSub = billing.subscriptions.firstOrNull { it.active }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every tier except FREE, in the enum's declaration order, each with a monthly button and
        // then a yearly one.
        PlanTier.entries.filter { it != PlanTier.FREE }.forEach { tier ->
            Text(stringResource(tier.label()))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (yearly in listOf(false, true)) {
                    val offer = PlanOffer(tier, yearly)
                    val price = ready.prices[offer]
                    // A store sells only the offers it has a price for.
                    if (viaStore && price == null) continue
                    // The button for the plan already held is disabled. It must match the active
                    // plan's tier and the active subscription's period.
                    val isCurrent = plan != null && plan.active && plan.tier == tier && currentSub?.yearly == yearly
                    val label = stringResource(if (yearly) Res.string.plans_yearly else Res.string.plans_monthly)
                    OutlinedButton(enabled = !isCurrent, onClick = { onBuy(offer) }) {
                        Text(if (price != null) "$label · $price" else label)
                    }
                }
            }
        }
    }
}

// Paddle amounts come in the currency's minor units (cents); a credit can make them negative.
private fun formatAmount(preview: PlanChangePreview): String {
    // The whole units come from integer division and the two-digit remainder from modulo. For
    // example, dueNow = -1234 with EUR gives "-12.34 EUR", and dueNow = 5 gives "0.05".
    val cents = abs(preview.dueNow)
    val sign = if (preview.dueNow < 0) "-" else ""
    return "$sign${cents / 100}.${(cents % 100).toString().padStart(2, '0')} ${preview.currency}"
}
