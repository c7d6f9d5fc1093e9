package cz.brirevex.whittle.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cz.brirevex.whittle.core.sync.account.AccountPlan
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.PlanSource
import cz.brirevex.whittle.core.sync.account.PlanTier
import cz.brirevex.whittle.core.sync.account.StorePurchases
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.plan_ended
import cz.brirevex.whittle.ui.resources.plan_later
import cz.brirevex.whittle.ui.resources.plan_ok
import cz.brirevex.whittle.ui.resources.plan_reminder_title
import cz.brirevex.whittle.ui.resources.plan_trial_ends_soon
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Shows a one-time dialog when an enforced plan with an end date is about to run out or has ended:
 *  * an active **trial** with less than [TRIAL_REMINDER] left.
 *  * a non-free plan that ended less than [ENDED_REMINDER] ago.
 *
 * The dialog only appears when the purchase rail for this build is available: Play billing when a
 * [StorePurchases] is given, Paddle otherwise. Choosing the confirm button opens [PlansDialog].
 */
private val ENDED_REMINDER = 14.toDuration(DurationUnit.DAYS)

// Set once a reminder has been shown, so it appears at most once per run.
private var remindedThisRun = false

@Composable
fun PlanReminder(security: AccountSecurity, store: StorePurchases?) {
    var reminder by remember { mutableStateOf<AccountPlan?>(null) }
    var showPlans by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The flag lives at file level, so it outlasts this composable leaving and re-entering
        // composition, which restarts the effect.
        if (remindedThisRun) return@LaunchedEffect
        // Wait a few seconds after launch before checking.
        delay(5.seconds)
        // If the plan lookup throws, no reminder is shown.
        val plan = runCatching { security.currentPlan() }.getOrNull() ?: return@LaunchedEffect
        if (!plan.enforced) return@LaunchedEffect
        val until = plan.until ?: return@LaunchedEffect // an open-ended grant never elapses
        val now = Clock.System.now()
        // An active plan is reminded only while it is a trial; for an inactive plan, one that
        // ended 3 days ago gives 3 days < 14 days, so it is due.
        val due = if (plan.active) {
            plan.source == PlanSource.TRIAL && until - now < TRIAL_REMINDER
        } else {
            plan.tier != PlanTier.FREE && now - until < ENDED_REMINDER
        }
        if (!due) return@LaunchedEffect
        val billing = security.billing() ?: return@LaunchedEffect
        // Stay quiet when the purchase rail for this build is not available.
        if (if (store != null) !billing.play else !billing.paddle) return@LaunchedEffect
        // Set before showing, so dismissing still counts as reminded.
        remindedThisRun = true
        reminder = plan
    }

    val plan = reminder
    if (plan != null && !showPlans) {
        // reminder is only set after the null check on until above.
        val until = plan.until!!
        AlertDialog(
            onDismissRequest = { reminder = null },
            title = { planReminderTitle() },
            text = {
                Text(
                    if (plan.active) stringResource(Res.string.plan_trial_ends_soon, formatPlanDate(until))
                    else stringResource(Res.string.plan_ended, formatPlanDate(until)),
                )
            },
            confirmButton = { TextButton(onClick = { showPlans = true }) { Text(stringResource(Res.string.plan_ok)) } },
            dismissButton = { TextButton(onClick = { reminder = null }) { Text(stringResource(Res.string.plan_later)) } },
        )
    }
    if (showPlans) {
        // Closing the plans dialog also clears reminder; otherwise the reminder dialog would
        // reappear.
        PlansDialog(security, store, {
            showPlans = false
            reminder = null
        })
    }
}

@Composable
private fun planReminderTitle() = Text(stringResource(Res.string.plan_reminder_title))
