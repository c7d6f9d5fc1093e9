/*
 * Drives the vault rail: a list of the hub's vaults beside the selected vault's detail, which
 * shows as locked, opened or in settings. VaultsScreenState holds the list-level state and owns
 * the one VaultRunner. Each VaultDetailState borrows that runner, so a failure in any vault
 * operation lands in the same error text, shown above both panes and inside the dialogs.
 * Composables read the controllers' state flows and call the state classes' methods. The state
 * classes feed their MutableState fields to the actions and clear them once an action returns. A
 * VaultDetailState is rebuilt whenever the selection changes, so typed passwords and codes never
 * carry from one vault to another. MoveToVaultDialog and moveNoteToVault handle the reverse path,
 * a plain note moved into a vault, with a runner and error of their own.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultDevice
import cz.brirevex.whittle.core.sync.vault.VaultNote
import cz.brirevex.whittle.core.sync.vault.VaultPhase
import cz.brirevex.whittle.core.sync.vault.VaultUiState
import cz.brirevex.whittle.core.sync.vault.VaultsController
import cz.brirevex.whittle.core.sync.vault.VaultsPhase
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.rail_vault
import cz.brirevex.whittle.desktop.resources.vault_account_password
import cz.brirevex.whittle.desktop.resources.vault_approve
import cz.brirevex.whittle.desktop.resources.vault_change_password
import cz.brirevex.whittle.desktop.resources.vault_create
import cz.brirevex.whittle.desktop.resources.vault_delete
import cz.brirevex.whittle.desktop.resources.vault_delete_text
import cz.brirevex.whittle.desktop.resources.vault_device_pending
import cz.brirevex.whittle.desktop.resources.vault_device_this
import cz.brirevex.whittle.desktop.resources.vault_device_unlock
import cz.brirevex.whittle.desktop.resources.vault_devices
import cz.brirevex.whittle.desktop.resources.vault_done
import cz.brirevex.whittle.desktop.resources.vault_error_wrong_account_password
import cz.brirevex.whittle.desktop.resources.vault_error_wrong_code
import cz.brirevex.whittle.desktop.resources.vault_key_changed
import cz.brirevex.whittle.desktop.resources.vault_lock
import cz.brirevex.whittle.desktop.resources.vault_mode_pairing
import cz.brirevex.whittle.desktop.resources.vault_mode_password
import cz.brirevex.whittle.desktop.resources.vault_mode_recover
import cz.brirevex.whittle.desktop.resources.vault_move_in
import cz.brirevex.whittle.desktop.resources.vault_move_to_other
import cz.brirevex.whittle.desktop.resources.vault_name
import cz.brirevex.whittle.desktop.resources.vault_new
import cz.brirevex.whittle.desktop.resources.vault_new_password
import cz.brirevex.whittle.desktop.resources.vault_new_recovery_code
import cz.brirevex.whittle.desktop.resources.vault_none_unlocked
import cz.brirevex.whittle.desktop.resources.vault_pairing_code
import cz.brirevex.whittle.desktop.resources.vault_pairing_hint
import cz.brirevex.whittle.desktop.resources.vault_pairing_request
import cz.brirevex.whittle.desktop.resources.vault_password
import cz.brirevex.whittle.desktop.resources.vault_password_changed
import cz.brirevex.whittle.desktop.resources.vault_phase_loading
import cz.brirevex.whittle.desktop.resources.vault_phase_locked
import cz.brirevex.whittle.desktop.resources.vault_phase_no_plan
import cz.brirevex.whittle.desktop.resources.vault_phase_not_set_up
import cz.brirevex.whittle.desktop.resources.vault_phase_offline
import cz.brirevex.whittle.desktop.resources.vault_phase_signed_out
import cz.brirevex.whittle.desktop.resources.vault_phase_unlocked
import cz.brirevex.whittle.desktop.resources.vault_plan_no_create
import cz.brirevex.whittle.desktop.resources.vault_read_only
import cz.brirevex.whittle.desktop.resources.vault_recover
import cz.brirevex.whittle.desktop.resources.vault_recovery_code
import cz.brirevex.whittle.desktop.resources.vault_recovery_text
import cz.brirevex.whittle.desktop.resources.vault_recovery_title
import cz.brirevex.whittle.desktop.resources.vault_remove
import cz.brirevex.whittle.desktop.resources.vault_rename
import cz.brirevex.whittle.desktop.resources.vault_retry
import cz.brirevex.whittle.desktop.resources.vault_select
import cz.brirevex.whittle.desktop.resources.vault_settings
import cz.brirevex.whittle.desktop.resources.vault_unlock
import cz.brirevex.whittle.desktop.resources.vault_unlock_device
import cz.brirevex.whittle.desktop.resources.vault_unnamed
import cz.brirevex.whittle.ui.NewNotePlan
import cz.brirevex.whittle.ui.vault.CreateVaultAction
import cz.brirevex.whittle.ui.vault.DeleteVaultAction
import cz.brirevex.whittle.ui.vault.LockedMode
import cz.brirevex.whittle.ui.vault.RecoverVaultAction
import cz.brirevex.whittle.ui.vault.RefreshVaultAction
import cz.brirevex.whittle.ui.vault.RequestPairingAction
import cz.brirevex.whittle.ui.vault.UnlockPairedAction
import cz.brirevex.whittle.ui.vault.UnlockDeviceButtonAction
import cz.brirevex.whittle.ui.vault.UnlockWithDeviceAction
import cz.brirevex.whittle.ui.vault.UnlockWithPasswordAction
import cz.brirevex.whittle.ui.vault.VaultJump
import cz.brirevex.whittle.ui.vault.VaultNoteActions
import cz.brirevex.whittle.ui.vault.VaultNoteStore
import cz.brirevex.whittle.ui.vault.VaultRunner
import cz.brirevex.whittle.ui.vault.applyNewPassword
import cz.brirevex.whittle.ui.vault.approveDevice
import cz.brirevex.whittle.ui.vault.disableDeviceUnlock
import cz.brirevex.whittle.ui.vault.enableDeviceUnlock
import cz.brirevex.whittle.ui.vault.generateRecoveryCode
import cz.brirevex.whittle.ui.vault.moveOutAndDelete
import cz.brirevex.whittle.ui.vault.moveToVault
import cz.brirevex.whittle.ui.vault.notifyGone
import cz.brirevex.whittle.ui.vault.refreshVault
import cz.brirevex.whittle.ui.vault.refreshVaults
import cz.brirevex.whittle.ui.vault.refreshVaultsAgain
import cz.brirevex.whittle.ui.vault.removeDevice
import cz.brirevex.whittle.ui.vault.rejectDevice
import cz.brirevex.whittle.ui.vault.renameVault
import cz.brirevex.whittle.ui.vault.runBlock
import cz.brirevex.whittle.ui.vault.toNewNote
import cz.brirevex.whittle.ui.vault.toVaultNote
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The vault list screen's state and operations: the hub's vaults, the selected one, create with a
 * password (the recovery code kept in [created] until shown once). Every operation runs through
 * [runner], whose failure text lands in [error].
 */
class VaultsScreenState(val vaults: VaultsController, scope: CoroutineScope) {
    /**
     * The setter is private, so only the runner's callback below changes it. Composables can read
     * it but not clear it. VaultDetailState reaches the same runner, so its failures also show
     * here, in CreateVaultDialog and in DeleteVaultDialog.
     */
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Built once per screen state and shared with every VaultDetailState through its runner
     * getter. Its callback is the only writer of error.
     */
    val runner = VaultRunner(scope) { error = it }
    /**
     * Null means no vault is open. It is set by a row click, by a search jump and after a create.
     * VaultScreen clears it when a READY list no longer has this id.
     */
    var selectedId by mutableStateOf<String?>(null)
    /**
     * Shows CreateVaultDialog. Cancel and a successful create set it back to false.
     */
    var showCreate by mutableStateOf(false)
    /**
     * Held as MutableState, not as a delegated property, so that the dialog's fields and
     * CreateVaultAction share the same holders.
     */
    val name = mutableStateOf("")
    val password = mutableStateOf("")
    /**
     * After a create, first is the new vault's id (used as selectedId) and second is the recovery
     * code for the one-time dialog. Null means there is no dialog.
     */
    val created = mutableStateOf<Pair<String, String>?>(null)

    /**
     * Started once per screen instance by VaultScreen. The OFFLINE retry button uses retry
     * instead.
     */
    fun refresh() = runner.run { refreshVaults(vaults) }

    fun retry() = runner.run { refreshVaultsAgain(vaults) }

    /** The hub creates it (the plan check is the server's: an unpaid account gets the plan message). */
    fun create() = runner.run {
        // The lines below run only after the action returns, inside the same block. If the action
        // throws, they are skipped, so the dialog stays open with its name and password for
        // another try.
        CreateVaultAction(vaults, name, password, created)()
        // Opens the new vault at once. If the action left created null, the selection is cleared
        // instead.
        selectedId = created.value?.first
        // The dialog is closed and both fields are emptied only after success, so the typed
        // password does not linger in state.
        showCreate = false
        name.value = ""
        password.value = ""
    }

    /**
     * Called under key(selected) in VaultScreen, so each newly selected vault gets a fresh
     * instance with empty fields.
     */
    fun detail(vault: VaultController) = VaultDetailState(vault, this)
}

/** One vault's screen state: the locked screen's fields and the unlocked vault's settings. */
class VaultDetailState(val vault: VaultController, private val screen: VaultsScreenState) {
    /**
     * A getter, not a copy, so all detail operations report into the screen's error.
     */
    private val runner get() = screen.runner
    /**
     * Picks which unlock form LockedVault shows. The FilterChips set it, and it starts at
     * PASSWORD.
     */
    var lockedMode by mutableStateOf(LockedMode.PASSWORD)
    /**
     * While the vault is unlocked, this switches between the notes pane and VaultSettings. lock()
     * turns it off.
     */
    var showSettings by mutableStateOf(false)
    /**
     * Opens DeleteVaultDialog. Both the locked form and the settings can set it, and delete()
     * clears it on success.
     */
    var showDelete by mutableStateOf(false)
    val password = mutableStateOf("")
    val recoveryCode = mutableStateOf("")
    val recoveryPassword = mutableStateOf("")
    val newName = mutableStateOf("")
    val newPassword = mutableStateOf("")
    /**
     * A status line under the password row. applyNewPassword fills it, using the text passed in by
     * changePassword. lock() empties it.
     */
    val passwordInfo = mutableStateOf("")
    /**
     * Holds the code that generateRecoveryCode writes, shown in settings until lock() empties it.
     */
    val newRecoveryCode = mutableStateOf("")
    /**
     * The account password asked for by DeleteVaultDialog. delete() empties it only after a
     * successful delete.
     */
    val accountPassword = mutableStateOf("")

    /**
     * Used when the detail opens and when settings opens. The OFFLINE button uses retry instead.
     */
    fun refresh() = runner.run { refreshVault(vault) }
    fun retry() = runner.run { RefreshVaultAction(vault)() }
    fun unlock() = runner.run { UnlockWithPasswordAction(vault, password)() }
    fun unlockWithDevice() = runner.run { UnlockWithDeviceAction(vault)() }
    /**
     * Backs the button shown beside the key-changed notice, only when device unlock is available.
     */
    fun unlockAfterKeyChange() = runner.run { UnlockDeviceButtonAction(vault)() }
    /** After the approval elsewhere: the state is fetched again first, so the new wrap is seen. */
    fun unlockPaired() = runner.run { refreshVault(vault); UnlockPairedAction(vault)() }
    /**
     * Unlike most calls here, run also gets a message resource (the wrong-code text) with the
     * block.
     */
    fun recover() = runner.run(Res.string.vault_error_wrong_code) { RecoverVaultAction(vault, recoveryCode, recoveryPassword)() }
    /**
     * Offered only when this device has no pairing code yet and no device unlock.
     */
    fun requestPairing() = runner.run { RequestPairingAction(vault)() }

    /**
     * Runs directly rather than through the runner. It also hides settings and wipes the password
     * notice and the new recovery code, so a later unlock does not show them again.
     */
    fun lock() {
        vault.lock()
        showSettings = false
        newRecoveryCode.value = ""
        passwordInfo.value = ""
    }

    /**
     * Sends whatever is in newName. VaultSettings fills that field from the vault's name while it
     * is empty.
     */
    fun rename() = runner.run { renameVault(vault, newName) }
    /**
     * changedText arrives as a plain string because stringResource is composable and cannot be
     * called here. VaultSettings resolves it. The field is emptied only after applyNewPassword
     * returns.
     */
    fun changePassword(changedText: String) = runner.run {
        applyNewPassword(vault, passwordInfo, newPassword, changedText)
        newPassword.value = ""
    }
    fun newRecoveryCode() = runner.run { generateRecoveryCode(vault, newRecoveryCode) }
    /**
     * The Switch passes its new value, so turning it on enables device unlock and turning it off
     * disables it.
     */
    fun setDeviceUnlock(on: Boolean) = runner.run { if (on) enableDeviceUnlock(vault) else disableDeviceUnlock(vault) }
    /**
     * Shown only for a pending device that is not this one, and only while canWrite holds.
     */
    fun approve(device: VaultDevice) = runner.run { approveDevice(vault, device) }
    /**
     * Offered for devices that are neither pending nor this device.
     */
    fun remove(device: VaultDevice) = runner.run { removeDevice(vault, device) }
    /** A pending pairing request turned down. */
    fun reject(device: VaultDevice) = runner.run { rejectDevice(vault, device) }

    /** Deleted by the account password (works locked too); the hub's list then drops the vault. */
    fun delete() = runner.run(Res.string.vault_error_wrong_account_password) {
        // The order matters. First the action, then the password and dialog are cleared, then the
        // hub list is fetched again. That new id list lets VaultScreen's effect close the deleted
        // vault. If the action throws, the dialog stays open and shows the screen error.
        DeleteVaultAction(vault, accountPassword)()
        accountPassword.value = ""
        showDelete = false
        refreshVaultsAgain(screen.vaults)
    }

    /** The unlocked vault's notes as the notes pane shows them; their writes run through the runner. */
    fun noteStore(notes: List<VaultNote>) = VaultNoteStore(vault, notes, run = { block -> runner.run { runBlock(block) } })

    /** A vault note moved out to the plain notes ([notes]/[folders], saved by [onCreateNote]), then deleted here. */
    fun moveOut(note: VaultNote, notes: List<Note>, folders: List<Folder>, onCreateNote: suspend (NewNotePlan) -> Unit) =
        runner.run { moveOutAndDelete({ onCreateNote(it.toNewNote(notes, folders, Clock.System.now())) }, note, vault) }

    /** A vault note moved into the vault [targetId] as a new record there, then deleted here (failures dropped). */
    fun moveToOther(note: VaultNote, targetId: String) = runner.run {
        // moveToVault finds targetId among the hub's vaults and passes it to the lambda. Inside,
        // the save comes before the delete, so the note is removed here only after the save
        // returns.
        moveToVault({ target -> target.save(note.copy(id = "")); vault.delete(note.id) }, screen.vaults, targetId)
    }
}

/** A plain note moved into [vault]: saved there as a new vault note, then [deletePlain] removes the plain one. */
suspend fun moveNoteToVault(note: Note, vault: VaultController, deletePlain: suspend (Note) -> Unit) {
    // The save comes first, so if it throws, deletePlain is never reached and the plain note
    // stays.
    vault.save(note.toVaultNote(Clock.System.now()))
    deletePlain(note)
}

/**
 * The vault rail: the hub's vaults (phase, read-only when the plan allows no writing), create,
 * and the selected vault locked or open. A search hit in a vault ([vaultJump]) opens there.
 * Notes moved out of a vault become plain notes planned among [notes]/[folders] and saved by
 * [onCreateNote].
 */
@Composable
fun VaultScreen(
    vaults: VaultsController,
    vaultJump: MutableState<VaultJump?>,
    notes: List<Note>,
    folders: List<Folder>,
    onCreateNote: suspend (NewNotePlan) -> Unit,
    editorMode: NoteEditorMode,
    onEditorModeChange: (NoteEditorMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when the screen leaves composition, and the runner launches its work
    // in it.
    val scope = rememberCoroutineScope()
    // Survives recomposition. A new vaults or scope builds a new state, which drops the selection
    // and every field.
    val screen = remember(vaults, scope) { VaultsScreenState(vaults, scope) }
    val hub by vaults.state.collectAsState()
    // Keyed on the state instance, so the hub list is fetched once per screen state, not on every
    // recomposition.
    LaunchedEffect(screen) { screen.refresh() }
    val jump = vaultJump.value
    // Each new jump selects its vault, and a null jump does nothing. The jump itself stays set
    // until the notes pane reports it opened, through onJumpDone.
    LaunchedEffect(jump) { jump?.let { screen.selectedId = it.vaultId } }
    // A vault gone from the list (deleted here or elsewhere) is closed.
    val ids = hub.vaults.map { it.id }
    // The key list is compared by content, so the effect reruns when the set of ids or the phase
    // changes.
    LaunchedEffect(ids, hub.phase) {
        // Checked only in READY, so a loading or offline list never closes the open vault. For
        // example, with "b" selected, a READY list of only "a" clears the selection through
        // notifyGone.
        if (hub.phase == VaultsPhase.READY && screen.selectedId != null && screen.selectedId !in ids) {
            notifyGone { screen.selectedId = null }
        }
    }

    Column(modifier.fillMaxSize()) {
        // Shows the hub's busy state. Each vault's own busy bar appears in VaultDetail.
        if (hub.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A single error line above both panes. It covers list operations and every selected
        // vault's operations, since all of them share the runner.
        screen.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The rail has a fixed 260dp width. The detail takes all remaining width through
            // weight(1f).
            Column(Modifier.width(260.dp).fillMaxHeight()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(Res.string.rail_vault), style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.weight(1f))
                    // Create is offered only when the list is loaded and the hub allows writing.
                    if (hub.phase == VaultsPhase.READY && hub.canWrite) {
                        IconButton(onClick = { screen.showCreate = true }) {
                            Icon(Icons.Filled.Add, contentDescription = stringResource(Res.string.vault_new))
                        }
                    }
                }
                when (hub.phase) {
                    VaultsPhase.LOADING -> Hint(stringResource(Res.string.vault_phase_loading))
                    VaultsPhase.SIGNED_OUT -> Hint(stringResource(Res.string.vault_phase_signed_out))
                    VaultsPhase.OFFLINE -> {
                        Hint(stringResource(Res.string.vault_phase_offline))
                        // Offline is the only hub phase with an action: retry.
                        TextButton(onClick = screen::retry, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(Res.string.vault_retry)) }
                    }
                    VaultsPhase.READY -> {
                        // The server's answer: the plan does not let a vault be created.
                        if (!hub.canWrite) Hint(stringResource(Res.string.vault_plan_no_create))
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Keyed by id, so each row keeps its state with its vault when the
                            // list reorders.
                            items(hub.vaults, key = { it.id }) { item ->
                                val state by vaults.vault(item.id).state.collectAsState()
                                // The hub item's name comes first, then the vault's own state
                                // name. VaultRow then falls back to the unnamed label. Each row
                                // collects its own vault's state, so it can show that vault's
                                // phase.
                                VaultRow(item.name ?: state.name, state, item.id == screen.selectedId) { screen.selectedId = item.id }
                            }
                        }
                    }
                }
            }
            VerticalDivider()
            // Copied into a local val so the else branch sees it as non-null.
            val selected = screen.selectedId
            if (selected == null) {
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Text(stringResource(Res.string.vault_select), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // A new key throws away everything remembered below. Switching vaults therefore
                // builds a new VaultDetailState, and the old one's typed secrets are dropped with
                // it.
                key(selected) {
                    val detail = remember(screen) { screen.detail(vaults.vault(selected)) }
                    VaultDetail(
                        detail, screen, jump, onJumpDone = { vaultJump.value = null },
                        notes, folders, onCreateNote, editorMode, onEditorModeChange, Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }

    // Drawn outside the Column as an overlay. create() closes it on success.
    if (screen.showCreate) CreateVaultDialog(screen)
    // onDismissRequest does nothing, so clicking outside cannot close it. Only Done clears
    // created.
    screen.created.value?.let { (_, code) ->
        // Shown once: dismissing drops the code.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { screen.created.value = null }) { Text(stringResource(Res.string.vault_done)) } },
            title = { Text(stringResource(Res.string.vault_recovery_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(Res.string.vault_recovery_text))
                    // Selectable, so the code can be copied before Done is pressed.
                    SelectionContainer { Text(code, style = MaterialTheme.typography.titleMedium) }
                }
            },
        )
    }
}

@Composable
private fun Hint(text: String) {
    // Muted, padded text used for phase messages in both the rail and the detail.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
private fun VaultRow(name: String?, state: VaultUiState, selected: Boolean, onClick: () -> Unit) {
    // The selected row stands out through the secondary container colour. All other rows use the
    // surface colour.
    val background = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    Surface(color = background, shape = MaterialTheme.shapes.small, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(name ?: stringResource(Res.string.vault_unnamed), maxLines = 1, overflow = TextOverflow.Ellipsis)
            val phase = stringResource(phaseLabel(state.phase))
            // Read-only: the vault can be opened but the plan no longer lets it be written.
            val readOnly = !state.canWrite && (state.phase == VaultPhase.LOCKED || state.phase == VaultPhase.UNLOCKED)
            Text(
                if (readOnly) phase + " · " + stringResource(Res.string.vault_read_only) else phase,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Used as an expression on an enum, so this when must cover every VaultPhase. Adding a phase fails
 * to compile until it is given a label here.
 */
private fun phaseLabel(phase: VaultPhase): StringResource = when (phase) {
    VaultPhase.LOADING -> Res.string.vault_phase_loading
    VaultPhase.SIGNED_OUT -> Res.string.vault_phase_signed_out
    VaultPhase.NO_PLAN -> Res.string.vault_phase_no_plan
    VaultPhase.NOT_SET_UP -> Res.string.vault_phase_not_set_up
    VaultPhase.OFFLINE -> Res.string.vault_phase_offline
    VaultPhase.LOCKED -> Res.string.vault_phase_locked
    VaultPhase.UNLOCKED -> Res.string.vault_phase_unlocked
}

@Composable
private fun VaultDetail(
    detail: VaultDetailState,
    screen: VaultsScreenState,
    jump: VaultJump?,
    onJumpDone: () -> Unit,
    notes: List<Note>,
    folders: List<Folder>,
    onCreateNote: suspend (NewNotePlan) -> Unit,
    editorMode: NoteEditorMode,
    onEditorModeChange: (NoteEditorMode) -> Unit,
    modifier: Modifier,
) {
    // The vault controller comes from the detail state, so it follows the selection.
    val vault = detail.vault
    val state by vault.state.collectAsState()
    // Each new detail, that is each newly selected vault, fetches its state once.
    LaunchedEffect(detail) { detail.refresh() }
    // Every key or pointer action in an open vault counts, so the idle lock runs from the last one.
    val activity = Modifier.onPreviewKeyEvent { vault.touch(); false }.pointerInput(vault) {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial)
                vault.touch()
            }
        }
    }
    // The activity modifier is attached only while unlocked, so a locked vault is never touched.
    Column(if (state.phase == VaultPhase.UNLOCKED) modifier.then(activity) else modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.name ?: stringResource(Res.string.vault_unnamed),
                style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (state.phase == VaultPhase.UNLOCKED) {
                // Settings and lock are offered only while unlocked. The settings button toggles
                // back to the notes.
                IconButton(onClick = { detail.showSettings = !detail.showSettings }) {
                    Icon(Icons.Outlined.Settings, contentDescription = stringResource(Res.string.vault_settings))
                }
                IconButton(onClick = detail::lock) {
                    Icon(Icons.Outlined.Lock, contentDescription = stringResource(Res.string.vault_lock))
                }
            }
        }
        // The vault's own busy bar, separate from the hub's bar at the top of the screen.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        HorizontalDivider()
        when (state.phase) {
            VaultPhase.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Phases that offer no action here share their label from phaseLabel.
            VaultPhase.SIGNED_OUT, VaultPhase.NO_PLAN, VaultPhase.NOT_SET_UP -> Hint(stringResource(phaseLabel(state.phase)))
            VaultPhase.OFFLINE -> Column {
                Hint(stringResource(Res.string.vault_phase_offline))
                TextButton(onClick = detail::retry, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(Res.string.vault_retry)) }
            }
            VaultPhase.LOCKED -> LockedVault(detail, state)
            // While showSettings is on, settings replace the notes pane.
            VaultPhase.UNLOCKED -> if (detail.showSettings) {
                VaultSettings(detail, state)
            } else {
                // Rebuilt only when the notes list changes, so the pane keeps one store between
                // unrelated recompositions.
                val store = remember(detail, state.notes) { detail.noteStore(state.notes) }
                // The note chosen for a move to another vault. While it is non-null, the picker is
                // shown.
                var moving by remember { mutableStateOf<VaultNote?>(null) }
                // Counts every vault in the hub, locked ones too. With only this vault,
                // moveToOtherVault is passed as null. With more, the picker may still list no
                // targets if none is unlocked.
                val others = screen.vaults.state.collectAsState().value.vaults.size > 1
                // openPath is set only when the pending jump targets this vault. onOpened then
                // clears the jump. An action whose path has no vault note does nothing.
                VaultNotesPane(
                    store = store,
                    actions = VaultNoteActions(
                        moveOut = { path -> store.vaultNote(path)?.let { detail.moveOut(it, notes, folders, onCreateNote) } },
                        moveToOtherVault = if (others) { path -> moving = store.vaultNote(path) } else null,
                        openPath = jump?.takeIf { it.vaultId == vault.id }?.let { store.pathOf(it.noteId) },
                        onOpened = onJumpDone,
                    ),
                    editorMode = editorMode,
                    onEditorModeChange = onEditorModeChange,
                )
                // The picker leaves out this vault. A pick starts the move and closes the picker
                // at once, without waiting for the result. error is null, so failures show in the
                // screen's error line.
                moving?.let { note ->
                    VaultPickerDialog(screen.vaults, exclude = vault.id, error = null,
                        onPick = { id -> detail.moveToOther(note, id); moving = null }, onDismiss = { moving = null })
                }
            }
        }
    }
    // Drawn outside the phase switch, so deleting works from both the locked form and the
    // settings. It gets the shared screen error.
    if (detail.showDelete) DeleteVaultDialog(detail, state, screen.error)
}

@Composable
private fun PasswordField(state: MutableState<String>, label: StringResource, onDone: (() -> Unit)? = null) {
    // Always masked and single-line. With onDone set, pressing Enter (KeyDown) calls it and
    // consumes the event, while key-ups and other keys pass through.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.widthIn(min = 280.dp).then(
            if (onDone == null) Modifier else Modifier.onPreviewKeyEvent {
                if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { onDone(); true } else false
            },
        ),
    )
}

@Composable
private fun LockedVault(detail: VaultDetailState, state: VaultUiState) {
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // After a key change, a notice appears, plus a device unlock button when one is available.
        if (state.keyChanged) {
            Text(stringResource(Res.string.vault_key_changed), color = MaterialTheme.colorScheme.primary)
            if (state.deviceUnlockAvailable) Button(onClick = detail::unlockAfterKeyChange) { Text(deviceUnlockLabel(state)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per LockedMode entry. The when below must name every mode, so a new mode
            // needs a label here.
            LockedMode.entries.forEach { mode ->
                FilterChip(
                    selected = detail.lockedMode == mode,
                    onClick = { detail.lockedMode = mode },
                    label = {
                        Text(stringResource(when (mode) {
                            LockedMode.PASSWORD -> Res.string.vault_mode_password
                            LockedMode.RECOVER -> Res.string.vault_mode_recover
                            LockedMode.PAIRING -> Res.string.vault_mode_pairing
                        }))
                    },
                )
            }
        }
        when (detail.lockedMode) {
            LockedMode.PASSWORD -> {
                // Enter in the field submits, like the button.
                PasswordField(detail.password, Res.string.vault_password, onDone = detail::unlock)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while busy or while the password is empty.
                    Button(onClick = detail::unlock, enabled = !state.busy && detail.password.value.isNotEmpty()) {
                        Text(stringResource(Res.string.vault_unlock))
                    }
                    if (state.deviceUnlockAvailable) OutlinedButton(onClick = detail::unlockWithDevice) { Text(deviceUnlockLabel(state)) }
                }
            }
            LockedMode.RECOVER -> {
                OutlinedTextField(
                    detail.recoveryCode.value, { detail.recoveryCode.value = it },
                    label = { Text(stringResource(Res.string.vault_recovery_code)) }, singleLine = true,
                    modifier = Modifier.widthIn(min = 280.dp),
                )
                PasswordField(detail.recoveryPassword, Res.string.vault_new_password)
                // Needs a code that is not blank and a new password that is not empty. For
                // example, a code of only spaces keeps the button disabled.
                Button(
                    onClick = detail::recover,
                    enabled = !state.busy && detail.recoveryCode.value.isNotBlank() && detail.recoveryPassword.value.isNotEmpty(),
                ) { Text(stringResource(Res.string.vault_recover)) }
            }
            LockedMode.PAIRING -> {
                val code = state.ownPairingCode
                // Once approved (seen by a background refresh) there is no code left, but the unlock stays.
                if (code == null && !state.deviceUnlockAvailable) {
                    Button(onClick = detail::requestPairing, enabled = !state.busy) { Text(stringResource(Res.string.vault_pairing_request)) }
                } else {
                    if (code != null) {
                        Text(stringResource(Res.string.vault_pairing_code, code), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(Res.string.vault_pairing_hint))
                    }
                    // unlockPaired fetches the vault state again before unlocking.
                    Button(onClick = detail::unlockPaired, enabled = !state.busy) { Text(stringResource(Res.string.vault_unlock)) }
                }
            }
        }
        HorizontalDivider()
        // Deleting is offered while locked too, since it needs only the account password.
        TextButton(onClick = { detail.showDelete = true }) { Text(stringResource(Res.string.vault_delete), color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun deviceUnlockLabel(state: VaultUiState): String =
    state.deviceUnlockName?.let { stringResource(Res.string.vault_unlock) + " · " + it } ?: stringResource(Res.string.vault_unlock_device)

@Composable
private fun VaultSettings(detail: VaultDetailState, state: VaultUiState) {
    // Fills the rename field from the vault's name only while the field is empty, so the user's
    // typing is not overwritten. It reruns whenever the name changes.
    LaunchedEffect(state.name) { if (detail.newName.value.isEmpty()) detail.newName.value = state.name.orEmpty() }
    // Opened to approve a device: its pairing request shows without waiting for the background sync.
    LaunchedEffect(detail) { detail.refresh() }
    // Resolved here, in composition, because changePassword runs outside it.
    val changedText = stringResource(Res.string.vault_password_changed)
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(detail.newName.value, { detail.newName.value = it }, label = { Text(stringResource(Res.string.vault_name)) }, singleLine = true)
            // Rename, password change and new recovery code all need canWrite, and none can run
            // while busy.
            OutlinedButton(onClick = detail::rename, enabled = state.canWrite && !state.busy) { Text(stringResource(Res.string.vault_rename)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PasswordField(detail.newPassword, Res.string.vault_new_password)
            OutlinedButton(
                onClick = { detail.changePassword(changedText) },
                enabled = state.canWrite && !state.busy && detail.newPassword.value.isNotEmpty(),
            ) { Text(stringResource(Res.string.vault_change_password)) }
        }
        // Shows the notice left by changePassword, until the next lock.
        if (detail.passwordInfo.value.isNotEmpty()) Text(detail.passwordInfo.value, color = MaterialTheme.colorScheme.primary)
        OutlinedButton(onClick = detail::newRecoveryCode, enabled = state.canWrite && !state.busy) {
            Text(stringResource(Res.string.vault_new_recovery_code))
        }
        // The new recovery code stays visible and selectable until the vault is locked.
        if (detail.newRecoveryCode.value.isNotEmpty()) {
            Text(stringResource(Res.string.vault_recovery_text))
            SelectionContainer { Text(detail.newRecoveryCode.value, style = MaterialTheme.typography.titleMedium) }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.vault_device_unlock), modifier = Modifier.weight(1f, fill = false).padding(end = 12.dp))
            // Shows the controller's current state rather than a local flag, so it moves only once
            // the state updates.
            Switch(checked = state.deviceUnlockAvailable, onCheckedChange = detail::setDeviceUnlock, enabled = !state.busy)
        }
        Text(stringResource(Res.string.vault_devices), style = MaterialTheme.typography.titleMedium)
        state.devices.forEach { device ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f, fill = false).widthIn(min = 200.dp)) {
                    // Nulls are skipped before joining. With only a name or only a platform, that
                    // one shows alone, without the separator.
                    Text(listOfNotNull(device.name, device.platform).joinToString(" · "))
                    // This device takes precedence: a current device is never labelled pending.
                    when {
                        device.current -> Text(stringResource(Res.string.vault_device_this), style = MaterialTheme.typography.bodySmall)
                        device.pending -> Text(stringResource(Res.string.vault_device_pending, device.pairingCode), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A pending request from another device gets Approve (needs canWrite) and reject.
                // Other devices get Remove. This device gets no button, so it cannot remove itself
                // here.
                if (device.pending && !device.current) {
                    OutlinedButton(onClick = { detail.approve(device) }, enabled = state.canWrite) { Text(stringResource(Res.string.vault_approve)) }
                    TextButton(onClick = { detail.reject(device) }) { Text(stringResource(Res.string.vault_remove)) }
                } else if (!device.current) {
                    TextButton(onClick = { detail.remove(device) }) { Text(stringResource(Res.string.vault_remove)) }
                }
            }
        }
        HorizontalDivider()
        // The same delete entry as on the locked form.
        TextButton(onClick = { detail.showDelete = true }) { Text(stringResource(Res.string.vault_delete), color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun DeleteVaultDialog(detail: VaultDetailState, state: VaultUiState, error: String?) {
    // Delete stays disabled while busy. Dismissing only hides the dialog and keeps the typed
    // account password.
    AlertDialog(
        onDismissRequest = { detail.showDelete = false },
        confirmButton = {
            TextButton(onClick = detail::delete, enabled = !state.busy) {
                Text(stringResource(Res.string.vault_delete), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = { detail.showDelete = false }) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.vault_delete)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(Res.string.vault_delete_text))
                // An account without a password confirms the delete by signing in again instead.
                if (state.accountUsesPassword) PasswordField(detail.accountPassword, Res.string.vault_account_password)
                // Shows the shared screen error, so a failed delete explains itself inside the
                // dialog.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun CreateVaultDialog(screen: VaultsScreenState) {
    // Create is enabled once a password is typed. The name may stay empty.
    AlertDialog(
        onDismissRequest = { screen.showCreate = false },
        confirmButton = {
            TextButton(onClick = screen::create, enabled = screen.password.value.isNotEmpty()) { Text(stringResource(Res.string.vault_create)) }
        },
        dismissButton = { TextButton(onClick = { screen.showCreate = false }) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.vault_new)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    screen.name.value, { screen.name.value = it },
                    label = { Text(stringResource(Res.string.vault_name)) }, singleLine = true,
                )
                PasswordField(screen.password, Res.string.vault_password)
                // Shows the shared screen error, so a failed create shows inside the dialog that
                // stays open.
                screen.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Picks one of the unlocked vaults (other than [exclude]) to move a note into. */
@Composable
private fun VaultPickerDialog(
    vaults: VaultsController,
    exclude: String?,
    error: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    title: StringResource = Res.string.vault_move_to_other,
) {
    val hub by vaults.state.collectAsState()
    // Only unlocked vaults are offered, minus exclude. MoveToVaultDialog passes null, which offers
    // every unlocked vault.
    val targets = hub.vaults.filter { it.unlocked && it.id != exclude }
    // confirmButton is empty because picking a row is the confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(title)) },
        text = {
            Column {
                // With no target, only this notice and Cancel remain.
                if (targets.isEmpty()) Text(stringResource(Res.string.vault_none_unlocked))
                targets.forEach { item ->
                    Text(
                        item.name ?: stringResource(Res.string.vault_unnamed),
                        Modifier.fillMaxWidth().clickable { onPick(item.id) }.padding(vertical = 10.dp),
                    )
                }
                // This dialog gets an error only from MoveToVaultDialog's own runner. The in-vault
                // move passes null.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * "Move to vault" of a plain note: the user picks an unlocked vault; the note is saved there and
 * then removed from the plain notes by [deletePlain]. Closes itself once moved.
 */
@Composable
fun MoveToVaultDialog(note: Note, vaults: VaultsController, deletePlain: suspend (Note) -> Unit, onDismiss: () -> Unit) {
    // The scope, error and runner belong to this dialog alone, not to the vault screen. Their
    // failures show only in the picker.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered per scope, so recomposition keeps the same runner.
    val runner = remember(scope) { VaultRunner(scope) { error = it } }
    VaultPickerDialog(
        vaults, exclude = null, error = error,
        onPick = { id ->
            runner.run {
                // onDismiss runs only after the move returns. If the move throws, the dialog stays
                // open and shows the error.
                moveNoteToVault(note, vaults.vault(id), deletePlain)
                onDismiss()
            }
        },
        onDismiss = onDismiss,
        title = Res.string.vault_move_in,
    )
}
