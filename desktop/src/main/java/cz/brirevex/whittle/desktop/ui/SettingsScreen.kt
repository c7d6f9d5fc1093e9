/*
 * Builds the desktop settings screen in Compose and holds the suspend helpers its buttons run.
 * SettingsScreen stacks one composable per section in a scrolling column. The account, device,
 * connection, plan and Google Tasks sections appear only while the shared session state holds a
 * signed-in user. Each section keeps its own remembered state and coroutine scope, loads its data
 * in a LaunchedEffect and reloads by bumping an integer key. Account actions open dialogs built on
 * AccountActionDialog, which raises a busy flag and passes the busy and error states on to a
 * helper; several of those dialogs close only when the error state is still null once the helper
 * returns.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.StartScreen
import cz.brirevex.whittle.core.model.ThemeMode
import cz.brirevex.whittle.core.storage.AppSettingsRepository
import cz.brirevex.whittle.core.storage.VaultFileStore
import cz.brirevex.whittle.core.storage.VaultReconciler
import cz.brirevex.whittle.core.sync.account.AccountSecurity
import cz.brirevex.whittle.core.sync.account.AccountSession
import cz.brirevex.whittle.core.sync.account.ConnectedApp
import cz.brirevex.whittle.core.sync.account.ConnectedAppKinds
import cz.brirevex.whittle.core.sync.account.DeviceInfo
import cz.brirevex.whittle.core.sync.auth.FirebaseSession
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksConnectClient
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksStatus
import cz.brirevex.whittle.desktop.reconcileVaultPath
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.login_password
import cz.brirevex.whittle.desktop.resources.login_submit
import cz.brirevex.whittle.desktop.resources.settings_account
import cz.brirevex.whittle.desktop.resources.settings_change_email
import cz.brirevex.whittle.desktop.resources.settings_change_email_sent
import cz.brirevex.whittle.desktop.resources.settings_change_password
import cz.brirevex.whittle.desktop.resources.settings_confirm_google
import cz.brirevex.whittle.desktop.resources.settings_confirm_title
import cz.brirevex.whittle.desktop.resources.settings_copy
import cz.brirevex.whittle.desktop.resources.settings_current_password
import cz.brirevex.whittle.desktop.resources.settings_delete_account
import cz.brirevex.whittle.desktop.resources.settings_delete_account_text
import cz.brirevex.whittle.desktop.resources.settings_delete_local
import cz.brirevex.whittle.desktop.resources.settings_device_this
import cz.brirevex.whittle.desktop.resources.settings_devices
import cz.brirevex.whittle.desktop.resources.settings_email_unverified
import cz.brirevex.whittle.desktop.resources.settings_email_verified
import cz.brirevex.whittle.desktop.resources.settings_export
import cz.brirevex.whittle.desktop.resources.settings_export_button
import cz.brirevex.whittle.desktop.resources.settings_google_connect
import cz.brirevex.whittle.desktop.resources.settings_google_connected
import cz.brirevex.whittle.desktop.resources.settings_google_delete_after
import cz.brirevex.whittle.desktop.resources.settings_google_disconnect
import cz.brirevex.whittle.desktop.resources.settings_google_error
import cz.brirevex.whittle.desktop.resources.settings_google_tasks
import cz.brirevex.whittle.desktop.resources.settings_load_failed
import cz.brirevex.whittle.desktop.resources.settings_new_email
import cz.brirevex.whittle.desktop.resources.settings_new_password
import cz.brirevex.whittle.desktop.resources.settings_notes_folder
import cz.brirevex.whittle.desktop.resources.settings_notes_folder_choose
import cz.brirevex.whittle.desktop.resources.settings_notes_folder_default
import cz.brirevex.whittle.desktop.resources.settings_notes_folder_reset
import cz.brirevex.whittle.desktop.resources.settings_ok
import cz.brirevex.whittle.desktop.resources.settings_password_changed
import cz.brirevex.whittle.desktop.resources.settings_resend
import cz.brirevex.whittle.desktop.resources.settings_resend_sent
import cz.brirevex.whittle.desktop.resources.settings_revoke
import cz.brirevex.whittle.desktop.resources.settings_revoke_failed
import cz.brirevex.whittle.desktop.resources.settings_revoke_others
import cz.brirevex.whittle.desktop.resources.settings_signed_out
import cz.brirevex.whittle.desktop.resources.settings_start_screen
import cz.brirevex.whittle.desktop.resources.settings_theme
import cz.brirevex.whittle.desktop.resources.settings_title
import cz.brirevex.whittle.desktop.resources.settings_token_create
import cz.brirevex.whittle.desktop.resources.settings_token_created
import cz.brirevex.whittle.desktop.resources.settings_token_label
import cz.brirevex.whittle.desktop.resources.settings_token_mcp
import cz.brirevex.whittle.desktop.resources.settings_tokens
import cz.brirevex.whittle.desktop.resources.settings_tokens_none
import cz.brirevex.whittle.desktop.resources.start_mindmaps
import cz.brirevex.whittle.desktop.resources.start_notes
import cz.brirevex.whittle.desktop.resources.start_projects
import cz.brirevex.whittle.desktop.resources.start_tasks
import cz.brirevex.whittle.desktop.resources.theme_dark
import cz.brirevex.whittle.desktop.resources.theme_light
import cz.brirevex.whittle.desktop.resources.theme_system
import cz.brirevex.whittle.ui.AboutSection
import cz.brirevex.whittle.ui.CreatedToken
import cz.brirevex.whittle.ui.DeviceTarget
import cz.brirevex.whittle.ui.Loaded
import cz.brirevex.whittle.ui.PlanSection
import cz.brirevex.whittle.ui.accountSectionResend
import cz.brirevex.whittle.ui.changeEmailSubmit
import cz.brirevex.whittle.ui.changePasswordSubmit
import cz.brirevex.whittle.ui.connectedAppRevoke
import cz.brirevex.whittle.ui.createTokenAction
import cz.brirevex.whittle.ui.deleteAccountAction
import cz.brirevex.whittle.ui.passwordConfirmAction
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Loads one section's list; a failure shows as [Loaded.failed] instead of an error. */
internal suspend fun <T> loadSection(load: suspend () -> List<T>): Loaded<T> = try {
    // The list comes back whole or not at all: any exception other than cancellation becomes a
    // failed result, so a section shows its load-failed hint and its effect does not crash.
    Loaded(items = load())
} catch (e: CancellationException) {
    // Rethrown so a cancelled load stays cancelled. Callers assign the result straight away, as in
    // devices.value = loadSection { ... }. If a reload key changes mid-load, the old effect is
    // cancelled, and swallowing that here would still write a failed result into the section's
    // state.
    throw e
} catch (e: Exception) {
    // Sections test failed == true for the error hint and read items only through null checks.
    Loaded(failed = true)
}

/** Signs out the device(s) [target] names, re-confirming the account with [password]. */
internal suspend fun revokeDevices(security: AccountSecurity, target: DeviceTarget, password: String) {
    // The same password goes with either call. One carries the row picked in DevicesSection.
    // Others is what that section's revoke-others button picks, and the button shows only when a
    // non-current device is listed.
    when (target) {
        is DeviceTarget.One -> security.revokeDevice(target.device, password)
        DeviceTarget.Others -> security.revokeOtherDevices(password)
    }
}

/** Creates an access token labelled [label], with the MCP address to use it at. */
internal suspend fun createAccessToken(security: AccountSecurity, label: String): CreatedToken =
    CreatedToken(security.createAccessToken(label), security.mcpUrl())

/**
 * Points the notes folder at [path] (null: the program's own, [defaultNotesFolder]) and brings
 * every note file found there into the database. Notes the database holds from the folder before
 * stay (they are written into the new folder when saved); nothing is deleted.
 */
internal suspend fun changeNotesFolder(
    appSettings: AppSettingsRepository,
    vaultReconciler: VaultReconciler,
    path: String?,
    defaultNotesFolder: String,
) {
    // The setting is saved before the scan, so the new choice is recorded even if listing or
    // reconciling then throws. Null clears the stored path rather than storing the default, and
    // readers resolve the default themselves with path ?: defaultNotesFolder.
    if (path == null) appSettings.clearVaultPath() else appSettings.setVaultPath(path)
    // The scan uses the same fallback: with path null it lists defaultNotesFolder, the folder that
    // the cleared setting now stands for.
    val folder = File(path ?: defaultNotesFolder)
    // Listing touches the disk, so it runs on the IO dispatcher. The store is given a lambda that
    // always returns this one folder, whatever the stored setting says.
    val files = withContext(Dispatchers.IO) { VaultFileStore { folder }.listAllMarkdownFiles() }
    // Files are reconciled one at a time on the caller's context after the listing returns. An
    // exception from one file ends the loop, leaves the remaining files unreconciled and
    // propagates to the caller.
    for (file in files) reconcileVaultPath(vaultReconciler, file)
}

/**
 * The settings screen, opened from the profile menu: the account (e-mail, password, deleting
 * it), devices, access tokens and connected apps, the plan, Google Tasks, the notes folder,
 * appearance, the start screen, export and About. The account sections show only when signed in.
 *
 * [onAccountDeleted] gets whether the local data stay (the delete dialog's choice); the session
 * is already signed out then.
 */
@Composable
fun SettingsScreen(
    accountSession: AccountSession,
    session: MutableState<FirebaseSession?>,
    appSettings: AppSettingsRepository,
    vaultReconciler: VaultReconciler,
    defaultNotesFolder: String,
    googleTasks: GoogleTasksConnectClient?,
    appVersion: String,
    onLogin: () -> Unit,
    onExport: () -> Unit,
    onNotesFolderChanged: () -> Unit,
    onAccountDeleted: (keepData: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Read once per composition. Because session is a MutableState, writing it, as the delete
    // callback below does, recomposes the screen and switches between the sign-in prompt and the
    // account sections.
    val signedIn = session.value
    // One heading style, passed down so that every section, including the shared Plan and About
    // sections, titles itself the same way.
    val sectionTitle: @Composable (String) -> Unit = {
        Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
    }
    // The header row with the back button stays fixed above the divider; only the column below it
    // scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null) }
            Text(stringResource(Res.string.settings_title), style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()
        // The outer column fills the window and scrolls. The inner one caps the content at 720 dp
        // and puts 24 dp between sections.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { Column(
            Modifier.widthIn(max = 720.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // When signed out, a sign-in prompt takes the place of the account sections. The notes
            // folder, appearance, export and About sections below show either way.
            if (signedIn == null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    sectionTitle(stringResource(Res.string.settings_account))
                    Text(stringResource(Res.string.settings_signed_out))
                    OutlinedButton(onClick = onLogin) { Text(stringResource(Res.string.login_submit)) }
                }
            } else {
                // accountSession is handed to every account section as its AccountSecurity, so
                // they all act on the same session object.
                AccountSection(accountSession, signedIn, sectionTitle) { keepData ->
                    // The account is gone: this device signs out locally (nothing left to revoke).
                    accountSession.forceLogout()
                    // Cleared after the local logout. This removes the account sections on the
                    // next recomposition, and onAccountDeleted runs last, so its handler finds the
                    // session already null.
                    session.value = null
                    onAccountDeleted(keepData)
                }
                DevicesSection(accountSession, sectionTitle)
                ConnectionsSection(accountSession, sectionTitle)
                PlanSection(accountSession, null, sectionTitle)
                // The Google Tasks section exists only when a connect client was supplied; with
                // null it is left out entirely.
                if (googleTasks != null) GoogleTasksSection(googleTasks, sectionTitle)
            }
            // Receives the change callback so the caller can react once a folder switch has been
            // fully reconciled.
            NotesFolderSection(appSettings, vaultReconciler, defaultNotesFolder, onNotesFolderChanged, sectionTitle)
            AppearanceSection(appSettings, sectionTitle)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                sectionTitle(stringResource(Res.string.settings_export))
                OutlinedButton(onClick = onExport) { Text(stringResource(Res.string.settings_export_button)) }
            }
            AboutSection(appVersion, sectionTitle)
        } }
    }
}

/**
 * Small secondary text used for statuses under a field or row; error switches it to the theme's
 * error colour for failures.
 */
@Composable
private fun Hint(text: String, error: Boolean = false) = Text(
    text,
    style = MaterialTheme.typography.bodySmall,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
)

/** A password field that shows only for accounts that sign in with one. */
@Composable
private fun PasswordField(value: MutableState<String>, label: StringResource, show: Boolean) {
    // With show false nothing is composed and the bound state keeps what it holds, which in these
    // dialogs is the empty string they start with.
    if (!show) return
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AccountSection(
    security: AccountSecurity,
    signedIn: FirebaseSession,
    sectionTitle: @Composable (String) -> Unit,
    onAccountDeleted: (Boolean) -> Unit,
) {
    // This scope is cancelled when the section leaves composition, for example after sign-out, and
    // that also cancels a resend still in flight.
    val scope = rememberCoroutineScope()
    // Keyed by uid, so signing in as someone else resets this flag to unknown and the resent flag
    // to false instead of carrying over the last account's values. Null means not yet known or the
    // check failed; both hide the verification hint and the resend button.
    val verified = remember(signedIn.uid) { mutableStateOf<Boolean?>(null) }
    val resent = remember(signedIn.uid) { mutableStateOf(false) }
    // Which dialog is open, by the keys "email", "password" and "delete"; null means none. Only
    // one can be open at a time.
    val dialog = remember { mutableStateOf<String?>(null) }
    // Holds the last success message, which stays under the e-mail row until another action
    // replaces it.
    val done = remember { mutableStateOf<StringResource?>(null) }
    // runCatching turns a failed check into null, so a network error shows as no verification hint
    // rather than as an unverified address.
    LaunchedEffect(signedIn.uid) { verified.value = runCatching { security.isEmailVerified() }.getOrNull() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.settings_account))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The security object's e-mail is used first, and the session's e-mail only when that
            // is null.
            Text(security.accountEmail ?: signedIn.email)
            when (verified.value) {
                true -> Hint(stringResource(Res.string.settings_email_verified))
                false -> Hint(stringResource(Res.string.settings_email_unverified), error = true)
                null -> {}
            }
        }
        // Resend is offered only for an address known to be unverified. Once resent is true, the
        // button is replaced by the sent hint for as long as the same uid stays on screen.
        if (verified.value == false) {
            if (resent.value) Hint(stringResource(Res.string.settings_resend_sent))
            else TextButton(onClick = { scope.launch { accountSectionResend(security, resent) } }) {
                Text(stringResource(Res.string.settings_resend))
            }
        }
        done.value?.let { Hint(stringResource(it)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { dialog.value = "email" }) { Text(stringResource(Res.string.settings_change_email)) }
            // Changing the password is offered only to accounts that sign in with one, so the
            // "password" key is never set otherwise.
            if (security.usesPassword) {
                OutlinedButton(onClick = { dialog.value = "password" }) { Text(stringResource(Res.string.settings_change_password)) }
            }
            TextButton(onClick = { dialog.value = "delete" }) {
                Text(stringResource(Res.string.settings_delete_account), color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // Shared by all three dialogs. The success callbacks close the dialog first and then set the
    // message, so the hint appears as the dialog goes away.
    val close = { dialog.value = null }
    // Any other value, including null, composes no dialog.
    when (dialog.value) {
        "email" -> ChangeEmailDialog(security, onSent = { close(); done.value = Res.string.settings_change_email_sent }, onDismiss = close)
        "password" -> ChangePasswordDialog(security::changePassword, onChanged = { close(); done.value = Res.string.settings_password_changed }, onDismiss = close)
        "delete" -> DeleteAccountDialog(security, onAccountDeleted, onDismiss = close)
    }
}

/** An account dialog with a busy flag and the failure's message under its fields. */
@Composable
private fun AccountActionDialog(
    title: StringResource,
    confirm: StringResource,
    error: MutableState<StringResource?>,
    busy: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Dismiss requests such as an outside click are ignored while busy, and both buttons are
    // disabled then, so a running request cannot be started twice or walked away from.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(stringResource(title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The caller's fields come first, so the error message always sits below them.
                content()
                // The error is held as a string resource and resolved here, during composition.
                error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = { busy.value = true; onConfirm() }) { Text(stringResource(confirm)) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}

@Composable
private fun ChangeEmailDialog(security: AccountSecurity, onSent: () -> Unit, onDismiss: () -> Unit) {
    // All dialog state is remembered inside the dialog, so closing and reopening it starts with
    // empty fields and no error.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<StringResource?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The title and the confirm button share one label. The scope belongs to this dialog, so
    // leaving composition cancels a submit in flight.
    AccountActionDialog(
        Res.string.settings_change_email, Res.string.settings_change_email, error, busy,
        onConfirm = { scope.launch { changeEmailSubmit(onSent, security, email, password, error, busy) } },
        onDismiss = onDismiss,
    ) {
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it }, singleLine = true,
            label = { Text(stringResource(Res.string.settings_new_email)) }, modifier = Modifier.fillMaxWidth(),
        )
        // Accounts without a password see only the e-mail field, and the password state is then
        // passed on empty.
        PasswordField(password, Res.string.login_password, security.usesPassword)
    }
}

/**
 * Takes the change as a plain suspend function, security::changePassword in AccountSection, so
 * this dialog needs no account object.
 */
@Composable
private fun ChangePasswordDialog(
    onChange: suspend (current: String, new: String) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<StringResource?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AccountActionDialog(
        Res.string.settings_change_password, Res.string.settings_change_password, error, busy,
        onConfirm = {
            scope.launch {
                changePasswordSubmit(onChange, current, new, error, busy)
                // The dialog closes only when the error state is still null after the helper
                // returns; otherwise it stays open with the message shown.
                if (error.value == null) onChanged()
            }
        },
        onDismiss = onDismiss,
    ) {
        // Both fields always show, because this dialog can only be opened for password accounts.
        PasswordField(current, Res.string.settings_current_password, true)
        PasswordField(new, Res.string.settings_new_password, true)
    }
}

@Composable
private fun DeleteAccountDialog(security: AccountSecurity, onAccountDeleted: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val password = remember { mutableStateOf("") }
    // Starts unchecked. The row is clickable as well, so clicking the label toggles the box too.
    val wipeLocal = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<StringResource?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Handed to the delete helper together with the callback. Once it is false, the dialog
    // composes nothing, while the section's dialog key can still read "delete".
    val dialogOpen = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // The remember calls above run before this return, so their state is kept while the dialog is
    // hidden.
    if (!dialogOpen.value) return
    AccountActionDialog(
        Res.string.settings_delete_account, Res.string.settings_delete_account, error, busy,
        onConfirm = {
            scope.launch { deleteAccountAction(onAccountDeleted, security, password, error, busy, dialogOpen, wipeLocal) }
        },
        onDismiss = onDismiss,
    ) {
        Text(stringResource(Res.string.settings_delete_account_text))
        PasswordField(password, Res.string.login_password, security.usesPassword)
        // Accounts without a password get this hint in place of the field, so how the deletion is
        // confirmed depends on the kind of sign-in.
        if (!security.usesPassword) Hint(stringResource(Res.string.settings_confirm_google))
        Row(Modifier.clickable { wipeLocal.value = !wipeLocal.value }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = wipeLocal.value, onCheckedChange = { wipeLocal.value = it })
            Text(stringResource(Res.string.settings_delete_local))
        }
    }
}

/** Re-confirms the account before [target]'s devices are signed out. */
@Composable
private fun PasswordConfirmDialog(
    security: AccountSecurity,
    target: DeviceTarget,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<StringResource?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The confirm button reads as revoking one device or revoking all the others, matching the
    // target.
    AccountActionDialog(
        Res.string.settings_confirm_title,
        if (target is DeviceTarget.One) Res.string.settings_revoke else Res.string.settings_revoke_others,
        error, busy,
        onConfirm = {
            scope.launch {
                // The helper receives a function of the typed password, which calls revokeDevices
                // with this dialog's fixed target.
                passwordConfirmAction({ revokeDevices(security, target, it) }, password, error, busy)
                // onDone runs only when the error state stayed null after the helper returned.
                if (error.value == null) onDone()
            }
        },
        onDismiss = onDismiss,
    ) {
        // For a single device its name is shown above the password field; the Others target shows
        // no name.
        if (target is DeviceTarget.One) Text(target.device.name)
        PasswordField(password, Res.string.login_password, security.usesPassword)
        if (!security.usesPassword) Hint(stringResource(Res.string.settings_confirm_google))
    }
}

@Composable
private fun DevicesSection(security: AccountSecurity, sectionTitle: @Composable (String) -> Unit) {
    // Bumping this key reruns the load effect below; nothing else in the section reloads the list.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Null until the first load finishes, so until then the section shows only its title.
    val devices = remember { mutableStateOf<Loaded<DeviceInfo>?>(null) }
    // A non-null target opens the confirm dialog for that target.
    val target = remember { mutableStateOf<DeviceTarget?>(null) }
    LaunchedEffect(reloadKey.intValue) { devices.value = loadSection { security.devices() } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.settings_devices))
        val loaded = devices.value
        if (loaded?.failed == true) Hint(stringResource(Res.string.settings_load_failed), error = true)
        loaded?.items?.forEach { device ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(device.name)
                    // listOfNotNull drops missing parts. A device with no platform shows only the
                    // first ten characters of lastSeenAt with no leading separator, and a device
                    // with neither shows an empty hint.
                    Hint(listOfNotNull(device.platform, device.lastSeenAt?.take(10)).joinToString(" · "))
                }
                // The current device shows a hint in place of a revoke button, so it cannot be
                // picked from its own row.
                if (device.current) Hint(stringResource(Res.string.settings_device_this))
                else TextButton(onClick = { target.value = DeviceTarget.One(device) }) { Text(stringResource(Res.string.settings_revoke)) }
            }
        }
        // With only the current device listed, or nothing loaded, any() is false and the
        // revoke-others button stays hidden; three devices with one current shows it.
        if (loaded?.items.orEmpty().any { !it.current }) {
            OutlinedButton(onClick = { target.value = DeviceTarget.Others }) { Text(stringResource(Res.string.settings_revoke_others)) }
        }
    }
    // Composed as a sibling after the column, for as long as target is set. onDone clears the
    // target and bumps reloadKey so the list is fetched again; dismissing only clears the target.
    target.value?.let { t ->
        PasswordConfirmDialog(
            security, t,
            onDone = { target.value = null; reloadKey.intValue++ },
            onDismiss = { target.value = null },
        )
    }
}

@Composable
private fun ConnectionsSection(security: AccountSecurity, sectionTitle: @Composable (String) -> Unit) {
    val reloadKey = remember { mutableIntStateOf(0) }
    val apps = remember { mutableStateOf<Loaded<ConnectedApp>?>(null) }
    // Passed to the revoke helper and shown under the list; it is kept apart from the load failure
    // carried in apps.
    val failed = remember { mutableStateOf(false) }
    // True while the token dialog is shown.
    val creating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reloadKey.intValue) { apps.value = loadSection { security.connections() } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.settings_tokens))
        val loaded = apps.value
        if (loaded?.failed == true) Hint(stringResource(Res.string.settings_load_failed), error = true)
        // Empty and failed are kept apart: the no-tokens hint needs a successful load that
        // returned zero items.
        if (loaded?.items?.isEmpty() == true) Hint(stringResource(Res.string.settings_tokens_none))
        loaded?.items?.forEach { app ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    // The last four characters are appended only for tokens, so kind TOKEN with
                    // last4 "x9k2" adds " …x9k2", while other kinds or a null last4 add nothing.
                    // The next line falls back to the kind when the name is null.
                    val tail = app.last4?.takeIf { app.kind == ConnectedAppKinds.TOKEN }?.let { " …$it" }.orEmpty()
                    Text((app.name ?: app.kind) + tail)
                    // createdAt is always present and lastUsedAt is optional; both are cut to
                    // their first ten characters and joined only when present.
                    Hint(listOfNotNull(app.createdAt.take(10), app.lastUsedAt?.take(10)).joinToString(" · "))
                }
                // The helper is handed the failure flag and the reload key along with the app.
                TextButton(onClick = { scope.launch { connectedAppRevoke(security, app, failed, reloadKey) } }) {
                    Text(stringResource(Res.string.settings_revoke))
                }
            }
        }
        if (failed.value) Hint(stringResource(Res.string.settings_revoke_failed), error = true)
        OutlinedButton(onClick = { creating.value = true }) { Text(stringResource(Res.string.settings_token_create)) }
    }
    // The dialog bumps reloadKey itself after a create attempt, so the list refreshes while the
    // dialog is still open.
    if (creating.value) {
        CreateTokenDialog(security, reloadKey, onDismiss = { creating.value = false })
    }
}

/** Asks for a label, creates the token and shows it once, with the MCP address. */
@Composable
private fun CreateTokenDialog(security: AccountSecurity, reloadKey: MutableIntState, onDismiss: () -> Unit) {
    val label = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<StringResource?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Once this is set, the dialog switches from the label form to the token display. The token
    // lives only in this remembered state and is dropped when the dialog leaves composition.
    val created = remember { mutableStateOf<CreatedToken?>(null) }
    val scope = rememberCoroutineScope()
    val token = created.value
    // In the result phase an outside click may dismiss the dialog, since no request is pending.
    if (token != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(Res.string.settings_token_create)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(Res.string.settings_token_created))
                    // SelectionContainer lets the token be selected by hand as well as copied with
                    // the button.
                    SelectionContainer { Text(token.token, style = MaterialTheme.typography.bodyMedium) }
                    // The MCP hint shows only when an address came back with the token.
                    token.mcpUrl?.let { SelectionContainer { Hint(stringResource(Res.string.settings_token_mcp, it)) } }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.settings_ok)) } },
            dismissButton = {
                TextButton(onClick = {
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(token.token), null)
                }) { Text(stringResource(Res.string.settings_copy)) }
            },
        )
        // Returning here keeps the label form from being composed as well. The copy button writes
        // the token to the AWT system clipboard with no owner callback.
        return
    }
    AccountActionDialog(
        Res.string.settings_token_create, Res.string.settings_token_create, error, busy,
        onConfirm = {
            scope.launch {
                // The helper receives a function of the typed label that creates the token and
                // stores it, which moves the dialog into its result phase.
                createTokenAction({ created.value = createAccessToken(security, it) }, label, error, busy)
                // Runs once the helper returns, whether or not a token was stored, so the list is
                // fetched again after every completed attempt.
                reloadKey.intValue++
            }
        },
        onDismiss = onDismiss,
    ) {
        OutlinedTextField(
            value = label.value, onValueChange = { label.value = it }, singleLine = true,
            label = { Text(stringResource(Res.string.settings_token_label)) }, modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun GoogleTasksSection(client: GoogleTasksConnectClient, sectionTitle: @Composable (String) -> Unit) {
    // Null means unknown, either not loaded yet or a failed status call; the section then offers
    // to connect.
    val status = remember { mutableStateOf<GoogleTasksStatus?>(null) }
    // Holds ready text rather than a resource, so it is shown as it is.
    val error = remember { mutableStateOf<String?>(null) }
    // Set once the consent page is open: the status is read again until the connection shows.
    val awaiting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Resolved during composition, because stringResource is composable and cannot be called from
    // the coroutine that needs this message.
    val couldNotConnect = stringResource(Res.string.settings_google_error)
    // Read once when the section enters composition; a failure leaves status null.
    LaunchedEffect(Unit) { status.value = runCatching { client.status() }.getOrNull() }
    // This effect is composed only while awaiting is true. Keyed on Unit, it starts once each time
    // awaiting turns true and is cancelled if the section leaves composition.
    if (awaiting.value) {
        LaunchedEffect(Unit) {
            // Reads the status again every five seconds. Failed reads are ignored and polling goes
            // on until a status reports connected; two unconnected reads and then a connected one
            // end it after about fifteen seconds.
            while (status.value?.connected != true) {
                delay(5.seconds)
                runCatching { client.status() }.onSuccess { status.value = it }
            }
            // Clearing the flag takes this effect out of composition.
            awaiting.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.settings_google_tasks))
        val current = status.value
        // When connected, the section shows the account, the delete-after-import switch and
        // disconnect; any other status, including null, shows the connect button.
        if (current?.connected == true) {
            Hint(stringResource(Res.string.settings_google_connected, current.googleEmail.orEmpty()))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The switch shows the current status value. The helper is given a getter and a
                // setter for status, so the switch moves once the helper stores a new status.
                Switch(
                    checked = current.deleteAfterImport,
                    onCheckedChange = { v ->
                        scope.launch { toggleDeleteAfterImport(client, v, { status.value }, { status.value = it }) }
                    },
                )
                Text(stringResource(Res.string.settings_google_delete_after))
            }
            // The disconnect helper is handed the status state directly.
            OutlinedButton(onClick = { scope.launch { disconnectGoogleTasks(client, status) } }) {
                Text(stringResource(Res.string.settings_google_disconnect))
            }
        } else {
            // The last error is cleared before each attempt, so a stale message cannot keep
            // polling from starting below.
            OutlinedButton(onClick = {
                error.value = null
                scope.launch {
                    // A browser that cannot be opened is a failed connect too.
                    runCatching { connectGoogleTasks(client, couldNotConnect) { error.value = it } }
                        .onFailure { error.value = couldNotConnect }
                    // Polling starts only when neither the helper's callback nor a thrown
                    // exception left an error in place.
                    if (error.value == null) awaiting.value = true
                }
            }) { Text(stringResource(Res.string.settings_google_connect)) }
        }
        error.value?.let { Hint(it, error = true) }
    }
}

@Composable
private fun NotesFolderSection(
    appSettings: AppSettingsRepository,
    vaultReconciler: VaultReconciler,
    defaultNotesFolder: String,
    onNotesFolderChanged: () -> Unit,
    sectionTitle: @Composable (String) -> Unit,
) {
    // The initial value is read right away, so the first frame shows the stored path before the
    // flow emits; null stands for the default folder.
    val path by appSettings.observeVaultPath().collectAsState(appSettings.getVaultPathOrNull())
    val scope = rememberCoroutineScope()
    // Runs the whole change in the section's scope and calls onNotesFolderChanged only after every
    // file has been reconciled.
    val change = { newPath: String? ->
        scope.launch {
            changeNotesFolder(appSettings, vaultReconciler, newPath, defaultNotesFolder)
            onNotesFolderChanged()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.settings_notes_folder))
        // Null shows the default label, not the default folder's path.
        Text(path ?: stringResource(Res.string.settings_notes_folder_default))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chooser opens at the current folder and accepts only directories; cancelling it
            // leaves the setting unchanged.
            OutlinedButton(onClick = {
                // Compose runs this on the Swing thread, where the chooser belongs.
                val chooser = JFileChooser(path ?: defaultNotesFolder).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) change(chooser.selectedFile.path)
            }) { Text(stringResource(Res.string.settings_notes_folder_choose)) }
            // Reset appears only while a custom path is set. It passes null, which clears the
            // setting and rescans the default folder.
            if (path != null) {
                TextButton(onClick = { change(null) }) { Text(stringResource(Res.string.settings_notes_folder_reset)) }
            }
        }
    }
}

/**
 * One radio button per option, laid out in a row. An option is marked when it equals selected, and
 * clicking its button or its label calls onSelect with its value, so the mark shown always comes
 * from the caller's state and not from the click.
 */
@Composable
private fun <T> Choices(options: List<Pair<T, StringResource>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        options.forEach { (value, label) ->
            Row(Modifier.clickable { onSelect(value) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = value == selected, onClick = { onSelect(value) })
                Text(stringResource(label))
            }
        }
    }
}

/**
 * Theme and start screen are read from flows seeded with the stored values. A choice writes the
 * property, and the marks follow the observed flow.
 */
@Composable
private fun AppearanceSection(appSettings: AppSettingsRepository, sectionTitle: @Composable (String) -> Unit) {
    val theme by appSettings.observeThemeMode().collectAsState(appSettings.themeMode)
    val start by appSettings.observeStartScreen().collectAsState(appSettings.startScreen)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Theme and start screen share one column, each with its own heading and a Choices row of
        // its enum values.
        sectionTitle(stringResource(Res.string.settings_theme))
        Choices(
            listOf(ThemeMode.SYSTEM to Res.string.theme_system, ThemeMode.LIGHT to Res.string.theme_light, ThemeMode.DARK to Res.string.theme_dark),
            theme,
        ) { appSettings.themeMode = it }
        sectionTitle(stringResource(Res.string.settings_start_screen))
        Choices(
            listOf(
                StartScreen.TASKS to Res.string.start_tasks, StartScreen.NOTES to Res.string.start_notes,
                StartScreen.MINDMAPS to Res.string.start_mindmaps, StartScreen.PROJECTS to Res.string.start_projects,
            ),
            start,
        ) { appSettings.startScreen = it }
    }
}
