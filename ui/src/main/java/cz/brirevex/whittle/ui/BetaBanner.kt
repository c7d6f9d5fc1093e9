/*
 * Shows a beta-status banner driven by an AccountSecurity: BetaBanner polls betaStatus on a timer
 * into remembered state, then picks a strip text and its buttons from the latest status. When the
 * user asks for access, BetaRequestDialog calls requestBeta and returns the resulting status
 * through onDone, which replaces the polled status so the strip changes without waiting for the
 * next poll. Strip is the common layout for every visible case. The file-level dismissedThisRun
 * flag is shared by all banner instances, so a dismissal holds until the process restarts.
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.BetaState
import cz.brirevex.whittle.core.sync.account.BetaStatus
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.beta_closed
import cz.brirevex.whittle.ui.resources.beta_declined
import cz.brirevex.whittle.ui.resources.beta_dismiss
import cz.brirevex.whittle.ui.resources.beta_interested
import cz.brirevex.whittle.ui.resources.beta_later
import cz.brirevex.whittle.ui.resources.beta_offline
import cz.brirevex.whittle.ui.resources.beta_request
import cz.brirevex.whittle.ui.resources.beta_request_failed
import cz.brirevex.whittle.ui.resources.beta_request_note
import cz.brirevex.whittle.ui.resources.beta_request_send
import cz.brirevex.whittle.ui.resources.beta_request_text
import cz.brirevex.whittle.ui.resources.beta_request_title
import cz.brirevex.whittle.ui.resources.beta_requested
import cz.brirevex.whittle.ui.resources.beta_sign_in
import cz.brirevex.whittle.ui.resources.beta_tester
import cz.brirevex.whittle.ui.resources.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.compose.resources.stringResource

/**
 * In-app beta status banner: signed-out users see a strip with Sign in and Not now;
 * invited testers see the round's end date until they dismiss it; blocked users see
 * the state of their request and, where allowed, a button to request access; anyone
 * else sees nothing. Re-asks the backend every [REFRESH] while shown. "Sign in"
 * calls [onSignIn]; "Not now" dismisses for this run.
 *
 * @param security null = not signed in yet (shows the signed-out strip)
 * @param platform sent with the request
 */
@Composable
fun BetaBanner(
    security: AccountSecurity?,
    platform: String,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on security, so a different security object drops the old status, and the banner shows
    // nothing until the first fetch for it succeeds.
    var status by remember(security) { mutableStateOf<BetaStatus?>(null) }
    // Seeded from the file-level flag so a banner composed again later in the run starts
    // dismissed; the one flag covers both the signed-out strip and the tester strip.
    var dismissed by remember { mutableStateOf(dismissedThisRun) }
    // True while the request dialog is open; set by the Request button and cleared by the dialog's
    // onDone.
    var asking by remember { mutableStateOf(false) }

    // Re-check on a timer; on the transition out of blocked, also fetch the current plan.
    LaunchedEffect(security) {
        // With no account there is nothing to poll; because the effect is keyed on security, it
        // restarts when one appears.
        security ?: return@LaunchedEffect
        var wasBlocked = false
        while (true) {
            // A failed call becomes null, which keeps the last status on screen and retries after
            // REFRESH instead of ending the loop.
            val fresh = runCatching { security.betaStatus() }.getOrNull()
            if (fresh != null) {
                // Fires only between two successful fetches that go from blocked to not blocked;
                // wasBlocked starts false, so the first fetch never triggers it. For example, the
                // sequence blocked, blocked, unblocked calls currentPlan once, on the third fetch,
                // and its result and errors are discarded.
                if (wasBlocked && !fresh.blocked) runCatching { security.currentPlan() }
                wasBlocked = fresh.blocked
                status = fresh
            }
            // The loop ends only when the effect is cancelled, which happens when the banner
            // leaves composition or security changes; delay is where that cancellation takes
            // effect.
            delay(REFRESH)
        }
    }

    // The dialog is composed before the strip logic, so the early returns below don't hide it.
    if (asking && security != null) {
        BetaRequestDialog(
            security = security,
            platform = platform,
            onDone = { fresh ->
                asking = false
                fresh?.let { status = it }
            },
        )
    }

    if (security == null) {
        // "Not now" sets both the local state and dismissedThisRun, so the strip stays hidden even
        // after the banner is recreated.
        if (dismissed) return
        Strip(
            text = stringResource(Res.string.beta_offline),
            modifier = modifier,
            actions = {
                TextButton(onClick = onSignIn) { Text(stringResource(Res.string.beta_sign_in)) }
                TextButton(onClick = { dismissed = true.also { dismissedThisRun = true } }) {
                    Text(stringResource(Res.string.beta_later))
                }
            },
        )
        return
    }

    // Signed in but no successful fetch yet: render nothing.
    val current = status ?: return
    when {
        // Tester is checked before blocked, so a status with both flags set shows the tester
        // strip.
        current.tester -> if (!dismissed) {
            Strip(
                text = stringResource(Res.string.beta_tester, formatPlanDate(current.round!!.endsAt)),
                modifier = modifier,
                actions = {
                    TextButton(onClick = { dismissed = true.also { dismissedThisRun = true } }) {
                        Text(stringResource(Res.string.beta_dismiss))
                    }
                },
            )
        }
        current.blocked -> {
            // INTERESTED with canRequest shows the same closed text as the fallback; without
            // canRequest it shows the interested text. For example, INTERESTED with canRequest
            // false shows beta_interested and no button.
            val text = when {
                current.state == BetaState.REQUESTED -> stringResource(Res.string.beta_requested)
                current.state == BetaState.DECLINED -> stringResource(Res.string.beta_declined)
                current.state == BetaState.INTERESTED ->
                    if (current.canRequest) stringResource(Res.string.beta_closed)
                    else stringResource(Res.string.beta_interested)
                else -> stringResource(Res.string.beta_closed)
            }
            Strip(
                text = text,
                modifier = modifier,
                actions = {
                    if (current.canRequest) {
                        // Opens the dialog above; its result replaces status immediately.
                        TextButton(onClick = { asking = true }) {
                            Text(stringResource(Res.string.beta_request))
                        }
                    }
                },
            )
        }
        else -> Unit // not blocked and not a tester: render nothing
    }
}

@Composable
private fun Strip(
    text: String,
    modifier: Modifier,
    actions: @Composable () -> Unit,
) {
    // Fills the full width regardless of the caller's modifier, using the secondary container
    // colours.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the buttons don't use, which pushes the
            // actions to the end of the row.
            Text(
                text = text,
                modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            actions()
        }
    }
}

@Composable
private fun BetaRequestDialog(
    security: AccountSecurity,
    platform: String,
    onDone: (BetaStatus?) -> Unit,
) {
    // Dialog state lives in the dialog, so the note and error are lost whenever it closes.
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Tapping outside the dialog or pressing back is ignored while a send is in flight, as are
    // both buttons, so the request can't be abandoned midway.
    AlertDialog(
        onDismissRequest = { if (!sending) onDone(null) },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    failed = false
                    scope.launch {
                        // An empty note is sent as null. On success the returned status goes to
                        // onDone, which closes the dialog; on failure the buttons are re-enabled
                        // and the error line appears. The coroutine is tied to the dialog's scope.
                        runCatching { security.requestBeta(note.takeIf { it.isNotEmpty() }, platform) }
                            .onSuccess(onDone)
                            .onFailure {
                                sending = false
                                failed = true
                            }
                    }
                },
            ) { Text(stringResource(Res.string.beta_request_send)) }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = { onDone(null) }) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = { Text(stringResource(Res.string.beta_request_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(Res.string.beta_request_text))
                // Input is cut to 1000 characters, so longer pasted text is silently truncated.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(1000) },
                    label = { Text(stringResource(Res.string.beta_request_note)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                // Cleared again as soon as the user presses Send for another try.
                if (failed) {
                    Text(
                        stringResource(Res.string.beta_request_failed),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/** Session memory for "Not now": survives the banner leaving and returning within
 *  the run, resets on process start. */
private var dismissedThisRun = false

/**
 * Polling interval for the loop in BetaBanner.
 */
private val REFRESH = 10.minutes
