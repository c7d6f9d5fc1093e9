/*
 * Composes the dialogs shown when signing in to or out of a cloud account, plus a host that drives
 * the sign-in ones. AccountAttachHost asks the AccountBinding to prepare the account for a uid. It
 * keeps the outcome in one nullable AttachUi state and renders the merge, other-account or error
 * dialog from it. Each button first clears that state so the dialog disappears at once. It then
 * launches a binding action that ends in onAttached, restarts preparation, or hands control back
 * through onCancel. LogoutDialog stands alone and only forwards its three choices to the caller.
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.merge.AccountBinding
import cz.brirevex.whittle.core.sync.merge.AttachState
import cz.brirevex.whittle.core.sync.merge.MergePlan
import cz.brirevex.whittle.core.sync.merge.MergeSummary
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.attach_error_retry
import cz.brirevex.whittle.ui.resources.attach_error_text
import cz.brirevex.whittle.ui.resources.attach_error_title
import cz.brirevex.whittle.ui.resources.logout_delete
import cz.brirevex.whittle.ui.resources.logout_keep
import cz.brirevex.whittle.ui.resources.logout_text
import cz.brirevex.whittle.ui.resources.logout_title
import cz.brirevex.whittle.ui.resources.merge_account_has
import cz.brirevex.whittle.ui.resources.merge_account_only_folder_note
import cz.brirevex.whittle.ui.resources.merge_action_account_only
import cz.brirevex.whittle.ui.resources.merge_action_merge
import cz.brirevex.whittle.ui.resources.merge_conflicting_notes
import cz.brirevex.whittle.ui.resources.merge_duplicate_tasks
import cz.brirevex.whittle.ui.resources.merge_identical_notes
import cz.brirevex.whittle.ui.resources.merge_merged_projects
import cz.brirevex.whittle.ui.resources.merge_notes_to_upload
import cz.brirevex.whittle.ui.resources.merge_projects_to_upload
import cz.brirevex.whittle.ui.resources.merge_tasks_to_upload
import cz.brirevex.whittle.ui.resources.merge_text
import cz.brirevex.whittle.ui.resources.merge_title
import cz.brirevex.whittle.ui.resources.other_account_action_replace
import cz.brirevex.whittle.ui.resources.other_account_action_sign_out
import cz.brirevex.whittle.ui.resources.other_account_folder_note
import cz.brirevex.whittle.ui.resources.other_account_text
import cz.brirevex.whittle.ui.resources.other_account_title
import cz.brirevex.whittle.ui.resources.other_account_unknown
import cz.brirevex.whittle.ui.resources.sync_cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException

/**
 * Dialog nabídnutý při přihlášení, když cloudový účet už obsahuje data.
 */
@Composable
fun MergeDataDialog(
    summary: MergeSummary,
    notesStayInOwnFolder: Boolean,
    onMerge: () -> Unit,
    onAccountOnly: () -> Unit,
    onCancel: () -> Unit,
) {
    // onDismissRequest does nothing, so a back press or a tap outside leaves the dialog open; the
    // user must pick merge, account only or cancel.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onMerge) { Text(stringResource(Res.string.merge_action_merge)) }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // The Row lets Cancel and account only share the single dismiss slot, with Cancel
                // placed first.
                TextButton(onClick = onCancel) { Text(stringResource(Res.string.sync_cancel)) }
                TextButton(onClick = onAccountOnly) {
                    Text(stringResource(Res.string.merge_action_account_only))
                }
            }
        },
        title = { Text(stringResource(Res.string.merge_title)) },
        text = {
            Column {
                Text(stringResource(Res.string.merge_text))
                Spacer(Modifier.height(8.dp))
                // Counts already present in the cloud account, passed as the two format arguments
                // in task, then note, order.
                Text(
                    stringResource(
                        Res.string.merge_account_has,
                        summary.accountTasks,
                        summary.accountNotes,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Each CountLine hides itself on zero, so only the categories the plan touches are
                // listed; a summary with all seven counts at zero shows just the texts above.
                CountLine(Res.string.merge_tasks_to_upload, summary.tasksToUpload)
                CountLine(Res.string.merge_duplicate_tasks, summary.duplicateTasks)
                CountLine(Res.string.merge_projects_to_upload, summary.projectsToUpload)
                CountLine(Res.string.merge_merged_projects, summary.mergedProjects)
                CountLine(Res.string.merge_notes_to_upload, summary.notesToUpload)
                CountLine(Res.string.merge_identical_notes, summary.identicalNotes)
                CountLine(Res.string.merge_conflicting_notes, summary.conflictingNotes)
                // The folder note appears only when the caller says notes stay in their own
                // folder.
                if (notesStayInOwnFolder) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(Res.string.merge_account_only_folder_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

@Composable
private fun CountLine(label: StringResource, count: Int) {
    // Zero renders nothing; for count 3 the line is a bullet followed by the label formatted with
    // 3 as its argument.
    if (count == 0) return
    Text(
        "\u2022 " + stringResource(label, count),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Dialog nabídnutý při přihlášení, když data patří jinému účtu: buď je nahradí, nebo se přihlášení zruší.
 */
@Composable
fun OtherAccountDialog(
    ownerEmail: String?,
    notesStayInOwnFolder: Boolean,
    onReplace: () -> Unit,
    onCancel: () -> Unit,
) {
    // Like the merge dialog, it ignores dismiss requests, so only replace or sign out close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onReplace) {
                Text(stringResource(Res.string.other_account_action_replace))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                // The sign-out labelled button calls onCancel; what signing out involves is left
                // to the caller.
                Text(stringResource(Res.string.other_account_action_sign_out))
            }
        },
        title = { Text(stringResource(Res.string.other_account_title)) },
        text = {
            Column {
                // A null owner email falls back to a localized unknown-account text, so the
                // sentence always gets a value to format.
                val email = ownerEmail
                    ?: stringResource(Res.string.other_account_unknown)
                Text(stringResource(Res.string.other_account_text, email))
                if (notesStayInOwnFolder) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(Res.string.other_account_folder_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

/**
 * Chyba při připojování účtu po přihlášení — uživatel to buď zkusí znovu, nebo zruší.
 */
@Composable
fun AttachErrorDialog(
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // Retry and cancel are the only ways out, because dismiss requests are ignored.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onRetry) { Text(stringResource(Res.string.attach_error_retry)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(stringResource(Res.string.sync_cancel)) }
        },
        title = { Text(stringResource(Res.string.attach_error_title)) },
        text = { Text(stringResource(Res.string.attach_error_text)) },
    )
}

/**
 * Potvrzení odhlášení: data ponechat, nebo smazat.
 */
@Composable
fun LogoutDialog(
    onKeepData: () -> Unit,
    onDeleteData: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the attach dialogs, a back press or an outside tap is allowed and calls onDismiss,
    // the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onKeepData) {
                Text(stringResource(Res.string.logout_keep))
            }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(Res.string.sync_cancel))
                }
                // Deleting sits in the secondary slot, while keeping data is the filled confirm
                // button.
                TextButton(onClick = onDeleteData) {
                    Text(stringResource(Res.string.logout_delete))
                }
            }
        },
        title = { Text(stringResource(Res.string.logout_title)) },
        text = { Text(stringResource(Res.string.logout_text)) },
    )
}

/**
 * Selects which dialog the host shows; a null AttachUi means none, which is the case while
 * preparing, while an action runs and after attaching.
 */
private sealed interface AttachUi {
    data class Merge(val plan: MergePlan) : AttachUi
    data class Other(val ownerEmail: String?) : AttachUi
    /** Příprava účtu selhala. */
    data object Error : AttachUi
}

/**
 * Po přihlášení připraví účet a podle výsledku zobrazí dialog sloučení, jiného účtu nebo chyby.
 */
@Composable
fun AccountAttachHost(
    uid: String,
    email: String?,
    binding: AccountBinding,
    notesStayInOwnFolder: Boolean,
    onAttached: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on uid, so a different user starts with no dialog and a fresh attempt counter.
    var ui by remember(uid) { mutableStateOf<AttachUi?>(null) }
    /** Inkrementuje se tlačítkem „Zkusit znovu“, aby se příprava účtu spustila znovu. */
    var attemptKey by remember(uid) { mutableStateOf(0) }
    // Scope for actions started from button clicks, which cannot suspend; its coroutines are
    // cancelled when the host leaves the composition.
    val scope = rememberCoroutineScope()
    // Reading through this State gives the latest onAttached even inside a coroutine started in an
    // earlier composition, without restarting the effect when the caller passes a new lambda.
    val currentOnAttached = rememberUpdatedState(onAttached)

    // Runs prepare on first composition, when uid changes and each time Retry bumps attemptKey (0
    // to 1 on the first retry); a restart cancels any run still in progress.
    LaunchedEffect(uid, attemptKey) {
        try {
            // Each of the three AttachState results either finishes attaching or selects a dialog.
            when (val state = binding.prepare(uid, email)) {
                AttachState.Attached -> {
                    // An already attached account needs no choice, so the caller is told right
                    // away and any dialog is cleared.
                    currentOnAttached.value()
                    ui = null
                }
                is AttachState.NeedsMerge -> ui = AttachUi.Merge(state.plan)
                is AttachState.OtherAccount -> ui = AttachUi.Other(state.ownerEmail)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect ends quietly instead of
            // showing the error dialog.
            throw e
        } catch (e: Exception) {
            ui = AttachUi.Error
        }
    }

    // Runs a chosen action, then reports the attach; a failure brings back the error dialog, whose
    // retry prepares the account again, instead of leaving the flow hanging with no dialog.
    fun attach(action: suspend () -> Unit) {
        // Launched in the remembered scope because the callers are click handlers, not suspending
        // code.
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error dialog takes the place of the cleared ui; returning here skips
                // onAttached, so a failed action is never reported as attached.
                ui = AttachUi.Error
                return@launch
            }
            // Reached only when the action completed without throwing.
            currentOnAttached.value()
        }
    }

    // Every branch clears ui before acting, hiding its dialog at once; the cancel paths call
    // onCancel without touching the binding.
    when (val current = ui) {
        is AttachUi.Merge -> MergeDataDialog(
            summary = current.plan.summary,
            notesStayInOwnFolder = notesStayInOwnFolder,
            onMerge = {
                ui = null
                attach {
                    // onAttached is called only after applyMerge returns; ui is already null, so
                    // no dialog is shown while it runs and the button cannot be pressed twice.
                    binding.applyMerge(current.plan, uid, email)
                }
            },
            onAccountOnly = {
                ui = null
                attach { binding.replaceWithAccount(uid, email) }
            },
            onCancel = {
                ui = null
                onCancel()
            },
        )

        is AttachUi.Other -> OtherAccountDialog(
            ownerEmail = current.ownerEmail,
            notesStayInOwnFolder = notesStayInOwnFolder,
            onReplace = {
                ui = null
                attach { binding.replaceWithAccount(uid, email) }
            },
            onCancel = {
                ui = null
                onCancel()
            },
        )

        // Retry clears the dialog and bumps attemptKey, which relaunches the effect above to call
        // prepare again with no dialog shown meanwhile.
        AttachUi.Error -> AttachErrorDialog(
            onRetry = {
                ui = null
                attemptKey++
            },
            onCancel = {
                ui = null
                onCancel()
            },
        )

        // No dialog: preparation or an action is still running, or attaching has finished.
        null -> Unit
    }
}
