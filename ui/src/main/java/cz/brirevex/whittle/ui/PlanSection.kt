/*
 * Shows the account's subscription plan inside a settings column. A one-time effect loads the plan
 * and whether a purchase is possible, and the column then picks one of four states: loading,
 * unavailable, active paid plan, or free/ended. Below that come buttons to choose or change a plan
 * and to manage an existing subscription. PlansDialog writes back through onPlanChanged, so the
 * section updates without reloading. Dates go through formatPlanDate and tier names through
 * label().
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.SyncDomain
import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.PlanSource
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.StorePurchases
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.plan_active_until
import cz.brirevex.whittle.ui.resources.plan_beta
import cz.brirevex.whittle.ui.resources.plan_ended
import cz.brirevex.whittle.ui.resources.plan_free
import cz.brirevex.whittle.ui.resources.plan_loading
import cz.brirevex.whittle.ui.resources.plan_manage
import cz.brirevex.whittle.ui.resources.plan_no_notes_sync
import cz.brirevex.whittle.ui.resources.plan_no_tasks_sync
import cz.brirevex.whittle.ui.resources.plan_read_only
import cz.brirevex.whittle.ui.resources.plan_section
import cz.brirevex.whittle.ui.resources.plan_tier_all
import cz.brirevex.whittle.ui.resources.plan_tier_both
import cz.brirevex.whittle.ui.resources.plan_tier_free
import cz.brirevex.whittle.ui.resources.plan_tier_notes
import cz.brirevex.whittle.ui.resources.plan_tier_notes_vault
import cz.brirevex.whittle.ui.resources.plan_tier_tasks
import cz.brirevex.whittle.ui.resources.plan_trial_ends_soon
import cz.brirevex.whittle.ui.resources.plan_trial_until
import cz.brirevex.whittle.ui.resources.plan_unavailable
import cz.brirevex.whittle.ui.resources.plans_change
import cz.brirevex.whittle.ui.resources.plans_choose
import cz.brirevex.whittle.ui.resources.plans_error
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

@Composable
fun PlanSection(
    security: AccountSecurity,
    store: StorePurchases?,
    sectionTitle: @Composable (String) -> Unit,
) {
    // Null both before loading finishes and after currentPlan failed; loaded tells the two apart.
    var plan by remember { mutableStateOf<AccountPlan?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Stays false until billing() answers, so the buy button appears only after that.
    var canBuy by remember { mutableStateOf(false) }
    var showPlans by remember { mutableStateOf(false) }
    // Set when fetching the Paddle portal URL fails; cleared on the next successful fetch.
    var manageFailed by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // plan a dostupnost prodeje (Play při obchodě v aplikaci, jinak Paddle) se načtou jednou
    LaunchedEffect(Unit) {
        // Any failure becomes null, so the section shows the unavailable hint instead of ending
        // the effect.
        plan = runCatching { security.currentPlan() }.getOrNull()
        loaded = true
        val b = security.billing()
        // With a store present only the play flag counts, otherwise only paddle; a null billing
        // result gives false either way.
        canBuy = if (store != null) b?.play == true else b?.paddle == true
    }
    if (showPlans) {
        PlansDialog(
            security = security,
            store = store,
            onDismiss = { showPlans = false },
            onPlanChanged = { plan = it },
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.plan_section))
        val p = plan
        // Order matters: plan is also null while loading, so the loading check must come before
        // the null check.
        when {
            !loaded -> PlanHint(stringResource(Res.string.plan_loading))
            p == null -> PlanHint(stringResource(Res.string.plan_unavailable))
            // An active FREE plan does not match here and falls through to the free branch.
            p.active && p.tier != PlanTier.FREE -> {
                Text(stringResource(p.tier.label()))
                val until = p.until
                when {
                    // Beta hides any date. For a trial, an until 2 days away is under the 3-day
                    // reminder and shows ends-soon, while one 5 days away shows the plain trial
                    // date. An until already past gives a negative duration and also shows
                    // ends-soon. A paid plan without until shows no date hint.
                    p.source == PlanSource.BETA ->
                        PlanHint(stringResource(Res.string.plan_beta))
                    // blížící se konec trialu má přednost před obyčejným "… do <datum>"
                    p.source == PlanSource.TRIAL && until != null &&
                        until - Clock.System.now() < TRIAL_REMINDER ->
                        PlanHint(stringResource(Res.string.plan_trial_ends_soon, formatPlanDate(until)))
                    p.source == PlanSource.TRIAL && until != null ->
                        PlanHint(stringResource(Res.string.plan_trial_until, formatPlanDate(until)))
                    until != null ->
                        PlanHint(stringResource(Res.string.plan_active_until, formatPlanDate(until)))
                }
                // varovat o chybějícím syncu jen u plánu, který omezení vynucuje
                if (p.enforced && SyncDomain.TASKS !in p.syncDomains)
                    PlanHint(stringResource(Res.string.plan_no_tasks_sync))
                // Both warnings can appear together when the plan syncs neither domain.
                if (p.enforced && SyncDomain.NOTES !in p.syncDomains)
                    PlanHint(stringResource(Res.string.plan_no_notes_sync))
            }
            else -> {
                // po skončení placeného plánu ukaž datum konce a případnou ještě běžící lhůtu jen pro čtení
                Text(stringResource(Res.string.plan_tier_free))
                // Covers inactive plans of any tier and active FREE plans.
                val ended = p.until
                // The end date is shown only for a non-free tier that has an until; otherwise the
                // generic free hint is shown.
                if (p.tier != PlanTier.FREE && ended != null) {
                    PlanHint(stringResource(Res.string.plan_ended, formatPlanDate(ended)))
                    val ro = p.readOnlyUntil
                    // The read-only hint disappears once readOnlyUntil has passed.
                    if (ro != null && ro > Clock.System.now())
                        PlanHint(stringResource(Res.string.plan_read_only, formatPlanDate(ro)))
                } else {
                    PlanHint(stringResource(Res.string.plan_free))
                }
            }
        }
        // správa předplatného jen u aktivního plánu koupeného přes Play nebo Paddle
        val activeStoreSource = p?.takeIf { it.active }?.source
            ?.takeIf { it == PlanSource.PADDLE || it == PlanSource.PLAY }
        // The choose/change button depends only on canBuy, while the manage button depends only on
        // activeStoreSource, so either can show without the other.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canBuy) {
                OutlinedButton(onClick = { showPlans = true }) {
                    Text(stringResource(if (activeStoreSource != null) Res.string.plans_change else Res.string.plans_choose))
                }
            }
            when (activeStoreSource) {
                // Play subscriptions are managed on a fixed store page, so no request is needed.
                PlanSource.PLAY -> TextButton(onClick = {
                    uriHandler.openUri("https://play.google.com/store/account/subscriptions")
                }) { Text(stringResource(Res.string.plan_manage)) }
                // The portal URL is fetched on every click in the composition's coroutine scope,
                // so the request stops if the section leaves composition.
                PlanSource.PADDLE -> TextButton(onClick = {
                    scope.launch {
                        // If the portal URL cannot be fetched, nothing opens and a hint says so.
                        runCatching { security.billingPortalUrl() }
                            .onSuccess { manageFailed = false; uriHandler.openUri(it) }
                            .onFailure { manageFailed = true }
                    }
                }) { Text(stringResource(Res.string.plan_manage)) }
                else -> {}
            }
        }
        // Stays visible until a later click succeeds.
        if (manageFailed) PlanHint(stringResource(Res.string.plans_error))
    }
}

// blížící se konec trialu: pod tři dny do `until` přebíjí obyčejné "… do <datum>"
val TRIAL_REMINDER = 3.days

// datum plánu pro člověka: po česku "3. 5. 2026" (den bez nuly), jinak ISO
fun formatPlanDate(instant: Instant): String {
    // Uses the device's current time zone, so the shown day can differ from the UTC date.
    val d = instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Month ordinal is zero-based, hence +1; other locales get LocalDate's ISO text, such as
    // 2026-05-03.
    return if (Locale.current.language == "cs") "${d.day}. ${d.month.ordinal + 1}. ${d.year}" else "$d"
}

/**
 * Secondary small text used for every status line in the section.
 */
@Composable
private fun PlanHint(text: String) = Text(
    text,
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** The tier's display name. */
fun PlanTier.label(): StringResource = when (this) {
    // With no else branch, adding a new tier makes this when non-exhaustive until it gets a label;
    // FREE shares its string with the free branch heading.
    PlanTier.FREE -> Res.string.plan_tier_free
    PlanTier.TASKS -> Res.string.plan_tier_tasks
    PlanTier.NOTES -> Res.string.plan_tier_notes
    PlanTier.NOTES_VAULT -> Res.string.plan_tier_notes_vault
    PlanTier.BOTH -> Res.string.plan_tier_both
    PlanTier.ALL -> Res.string.plan_tier_all
}
