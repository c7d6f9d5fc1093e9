/*
 * Shows one note as rendered Markdown with a metadata strip, or as a raw-Markdown editor, and
 * reports every change to the caller through callbacks instead of saving anything itself. Local
 * state (edit mode, draft, open dialog) is remembered per note path, so opening another note
 * starts fresh. A rename or move changes that path, so the stored text, draft and mode are stashed
 * in a path-independent holder and picked up again when a note with the same text arrives. Back,
 * the app-bar arrow and the unsaved-changes dialog all pass through one dirty check before leaving
 * edit mode or the screen. NoteMeta draws the project chip, tag chips and backlinks, and routes
 * its taps back as dialog requests or callbacks.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.ui.MarkdownView
import cz.brirevex.whittle.ui.toggleCheckboxAt
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.note_add_tag
import cz.brirevex.whittle.ui.resources.note_backlinks
import cz.brirevex.whittle.ui.resources.note_delete_text
import cz.brirevex.whittle.ui.resources.note_empty
import cz.brirevex.whittle.ui.resources.note_field_title
import cz.brirevex.whittle.ui.resources.note_move_title
import cz.brirevex.whittle.ui.resources.note_project_title
import cz.brirevex.whittle.ui.resources.note_remove_tag
import cz.brirevex.whittle.ui.resources.note_rename
import cz.brirevex.whittle.ui.resources.note_rename_title
import cz.brirevex.whittle.ui.resources.note_tag_name
import cz.brirevex.whittle.ui.resources.no_project
import org.jetbrains.compose.resources.stringResource

/**
 * Mobile note with a **view ↔ edit** mode.
 *
 * Opens in **view** by default (unless [startEditing]) — the formatted note via [MarkdownView] plus
 * a metadata strip (project chip, tag chips, backlinks) and an app-bar menu (rename / move / pick
 * project / vault moves / delete). The **pencil** switches to a raw-Markdown [TextField]; a **save**
 * control shows while editing or whenever the draft differs from the note. Back on a dirty note asks
 * to discard or save; clean back leaves edit mode, or exits the screen from view.
 *
 * Project/tag/move actions use the shared pick-from-list dialogs (`ProjectPickerDialog`,
 * `FolderPickerDialog`, `TextInputDialog`).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun NoteDetailScreen(
    note: Note,
    onBack: () -> Unit,
    onSave: (String) -> Unit,
    onDelete: () -> Unit,
    startEditing: Boolean = false,
    projects: List<Project> = emptyList(),
    folderOptions: List<String> = emptyList(),
    backlinks: List<Note> = emptyList(),
    onRename: (String) -> Unit = {},
    onMove: (String) -> Unit = {},
    onSetProject: (String?) -> Unit = {},
    onSetTags: (Set<String>) -> Unit = {},
    onOpenNote: (String) -> Unit = {},
    // Receives the current draft; null hides the action.
    onMoveToVault: ((String) -> Unit)? = null,
    // Hides the project chip and the project menu item when false.
    showProjects: Boolean = true,
    // Receives the current draft; null hides the action.
    onMoveOutOfVault: ((String) -> Unit)? = null,
    // Called on every raw-editor change.
    onActivity: () -> Unit = {},
) {
    // The whole screen body is keyed to "the open note" so a navigation to a *different* note
    // resets local edit state rather than carrying the previous note's draft.
    val noteKey = note.path
    // Keyed to the path like the other per-note state, so a menu or dialog left open on one note
    // never shows over the next one.
    val menuOpen = remember(noteKey) { mutableStateOf(false) }
    // Which metadata dialog is showing: "rename" / "move" / "project" / "tag" / null.
    val metaDialog = remember(noteKey) { mutableStateOf<String?>(null) }
    // A rename or move picked here gives the note a new path: its stored text, draft and mode are
    // kept so that the note arriving under the new path with that text carries them over.
    val carried = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // The stash is only used when its stored text matches this note's text exactly. For example,
    // renaming a.md to b.md with text "abc" gives a new path, so the keyed state below is
    // recreated; b.md still has text "abc", so the draft and mode come back. A note with different
    // text ignores the stash and uses the defaults.
    val carriedHere = carried.value?.takeIf { it.first == note.rawMarkdown }
    // View ↔ edit, and the draft the editor binds to (reset whenever the open note changes).
    val editing = remember(noteKey) { mutableStateOf(carriedHere?.third ?: startEditing) }
    val draft = remember(noteKey) { mutableStateOf(carriedHere?.second ?: note.rawMarkdown) }
    // Both confirmation dialogs are keyed to the path too, so they close when the open note
    // changes.
    val showUnsavedDialog = remember(noteKey) { mutableStateOf(false) }
    val showDeleteDialog = remember(noteKey) { mutableStateOf(false) }
    // Recomputed on every recomposition against the note the caller currently passes in. After
    // onSave, dirty only turns false once the caller sends back a note whose text equals the
    // draft. If the stored text changes underneath under the same path, the draft is kept and the
    // screen reports it as dirty.
    val dirty = draft.value != note.rawMarkdown

    // Remembered without a key because it only binds to whichever TextField is composed. It is
    // attached only in edit mode.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Back from edit mode returns to view; from view it leaves the screen.
    fun leaveCurrentMode() { if (editing.value) editing.value = false else onBack() }

    // With unsaved edits, ask to discard/save instead of leaving.
    fun requestBack() { if (dirty) showUnsavedDialog.value = true else leaveCurrentMode() }

    // System back goes through the same dirty-guard as the app-bar back arrow.
    BackHandler(onBack = ::requestBack)

    // Restarts each time the mode flips, but acts only on the switch into edit mode. It runs after
    // the composition that showed the TextField, so the requester is already attached when focus
    // is asked for. The keyboard controller may be null, in which case only focus moves.
    LaunchedEffect(editing.value) {
        if (editing.value) {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }

    // The body swaps wholesale between the editor and the rendered view, so the view's scroll
    // position is recreated each time the user returns from editing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(note.title) },
                navigationIcon = {
                    IconButton(onClick = ::requestBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    // Save shows while editing or with unsaved changes; the pencil whenever in view.
                    if (editing.value || dirty) {
                        // onSave is called only when the draft differs from the stored text.
                        // Opening the editor and tapping the check without typing just returns to
                        // view. A draft made dirty by checkbox taps in view mode also shows this
                        // button, which saves and stays in view.
                        IconButton(onClick = {
                            if (dirty) onSave(draft.value)
                            editing.value = false
                        }) { Icon(Icons.Default.Check, contentDescription = "Save") }
                    }
                    if (!editing.value) {
                        // Only switches the mode. The draft already holds the current text,
                        // including any unsaved checkbox toggles, so the editor starts from them.
                        IconButton(onClick = { editing.value = true }) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit")
                        }
                    }
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // Rename and Move only open a dialog. The carry-over stash is filled when
                        // the dialog is confirmed, not here.
                        DropdownMenuItem(text = { Text("Rename") }, onClick = {
                            menuOpen.value = false
                            metaDialog.value = "rename"
                        })
                        DropdownMenuItem(text = { Text("Move…") }, onClick = {
                            menuOpen.value = false
                            metaDialog.value = "move"
                        })
                        // Hidden together with the project chip in NoteMeta, so a caller that
                        // turns projects off leaves no way to reach the project dialog.
                        if (showProjects) {
                            DropdownMenuItem(text = { Text("Pick project…") }, onClick = {
                                menuOpen.value = false
                                metaDialog.value = "project"
                            })
                        }
                        // Gets the draft rather than the stored text, so unsaved edits travel with
                        // the note. This screen does not clear its own draft or leave afterwards;
                        // that is up to the caller.
                        if (onMoveOutOfVault != null) {
                            // Hands the current draft to the caller, which moves it out of the vault.
                            DropdownMenuItem(
                                text = { Text("Move out of vault…") },
                                onClick = {
                                    menuOpen.value = false
                                    onMoveOutOfVault(draft.value)
                                },
                                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
                            )
                        }
                        if (onMoveToVault != null) {
                            // Hands the current draft to the caller, which moves it into the vault.
                            DropdownMenuItem(
                                text = { Text("Move to vault…") },
                                onClick = {
                                    menuOpen.value = false
                                    onMoveToVault(draft.value)
                                },
                                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                            )
                        }
                        // Always present. It only opens the confirmation dialog; onDelete is not
                        // called until that dialog is confirmed.
                        DropdownMenuItem(
                            text = { Text("Delete") },
                            onClick = {
                                menuOpen.value = false
                                showDeleteDialog.value = true
                            },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        if (editing.value) {
            // Each keystroke replaces the whole draft string and calls onActivity. Nothing reaches
            // onSave until the check button or the unsaved dialog's Save.
            TextField(
                // Raw Markdown.
                value = draft.value,
                onValueChange = {
                    draft.value = it
                    onActivity()
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .focusRequester(focusRequester),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.background,
                    unfocusedContainerColor = MaterialTheme.colorScheme.background,
                ),
            )
        } else {
            // The scaffold padding goes outside the scroll and the 16dp goes inside it, so content
            // clears the app bar and the 16dp scrolls with the text.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Checks the draft, not the stored text, so a whitespace-only draft shows the
                // empty message instead of a render.
                if (draft.value.isBlank()) {
                    Text(
                        stringResource(Res.string.note_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Read-only render: a checkbox tap flips its line's `[ ]`/`[x]` in the draft,
                    // which then shows as an unsaved change.
                    MarkdownView(
                        draft.value,
                        onToggleCheckbox = { idx ->
                            draft.value = toggleCheckboxAt(draft.value, idx)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The divider and the metadata strip follow the body inside the same scrolling
                // column, 16dp apart.
                HorizontalDivider()
                // The strip reads the stored note, not the draft, so tags and project reflect what
                // was last saved. Tag removal sends the full set minus the tapped tag. A new tag
                // from the tag dialog has one leading "#" removed and is added to the set, so
                // re-adding an existing tag changes nothing.
                NoteMeta(
                    note = note,
                    projects = projects,
                    backlinks = backlinks,
                    onPickProject = if (showProjects) {{ metaDialog.value = "project" }} else null,
                    onAddTag = { metaDialog.value = "tag" },
                    onRemoveTag = { tag -> onSetTags(note.tags - tag) },
                    onOpenNote = onOpenNote,
                )
            }
        }
    }

    // Save writes the draft and then leaves the current mode, and Discard first resets the draft
    // to the stored text. From edit mode either choice returns to view; from view mode, reachable
    // when checkbox taps made the draft dirty, either choice leaves the screen. Cancel or
    // dismissing the dialog keeps everything as it is.
    if (showUnsavedDialog.value) {
        AlertDialog(
            onDismissRequest = { showUnsavedDialog.value = false },
            title = { Text("Unsaved changes") },
            text = { Text("Save the changes to this note before leaving?") },
            confirmButton = {
                TextButton(onClick = { showUnsavedDialog.value = false; onSave(draft.value); leaveCurrentMode() }) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUnsavedDialog.value = false }) { Text("Cancel") }
                TextButton(onClick = { showUnsavedDialog.value = false; draft.value = note.rawMarkdown; leaveCurrentMode() }) {
                    // Resetting the draft before leaving matters when staying on the screen:
                    // without it, view mode would keep showing the discarded text as an unsaved
                    // change.
                    Text("Discard")
                }
            },
        )
    }

    // Metadata dialogs — only ever one at a time, so a single `when` shows exactly the open one.
    when (metaDialog.value) {
        "rename" -> TextInputDialog(
            title = stringResource(Res.string.note_rename_title),
            fieldLabel = stringResource(Res.string.note_field_title),
            initialValue = note.title,
            confirmLabel = stringResource(Res.string.note_rename),
            onDismiss = { metaDialog.value = null },
            onConfirm = { title ->
                metaDialog.value = null
                carried.value = Triple(note.rawMarkdown, draft.value, editing.value)
                onRename(title)
            },
        )
        "project" -> ProjectPickerDialog(
            title = stringResource(Res.string.note_project_title),
            projects = projects,
            currentProjectId = note.projectId,
            onDismiss = { metaDialog.value = null },
            onPick = { id -> metaDialog.value = null; onSetProject(id) },
        )
        "tag" -> TextInputDialog(
            title = stringResource(Res.string.note_add_tag),
            fieldLabel = stringResource(Res.string.note_tag_name),
            confirmLabel = stringResource(Res.string.note_add_tag),
            onDismiss = { metaDialog.value = null },
            onConfirm = { tag -> metaDialog.value = null; onSetTags(note.tags + tag.removePrefix("#")) },
        )
        "move" -> FolderPickerDialog(
            title = stringResource(Res.string.note_move_title),
            folders = folderOptions,
            currentFolder = note.path.substringBeforeLast('/', ""),
            onDismiss = { metaDialog.value = null },
            onPick = { folder ->
                metaDialog.value = null
                carried.value = Triple(note.rawMarkdown, draft.value, editing.value)
                onMove(folder)
            },
        )
    }

    // Confirming only calls onDelete. The screen does not navigate away or clear its state, so the
    // caller must close it.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Delete note") },
            text = { Text(stringResource(Res.string.note_delete_text, note.title)) },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog.value = false; onDelete() }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") }
            },
        )
    }
}

/** The metadata strip under the rendered body: project chip, tag chips, and backlinks. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NoteMeta(
    note: Note,
    projects: List<Project>,
    backlinks: List<Note>,
    onPickProject: (() -> Unit)?,
    onAddTag: () -> Unit,
    onRemoveTag: (String) -> Unit,
    onOpenNote: (String) -> Unit,
) {
    // Null when the note has no project id or it matches no listed project. The chip then shows
    // the "no project" label instead of failing.
    val projectName = projects.firstOrNull { it.id == note.projectId }?.name
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Absent when the caller passes no handler, which is how showProjects=false hides it.
        if (onPickProject != null) {
            AssistChip(
                onClick = onPickProject,
                label = { Text(projectName ?: stringResource(Res.string.no_project)) },
                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
            )
        }
        // Sorted so the chip order is stable however the set orders its elements. The chip's own
        // onClick removes the tag, so a tap anywhere on it removes the tag, not just a tap on the
        // close icon.
        for (tag in note.tags.sorted()) {
            // Resolved once per tag so the close icon's content description names the tag it
            // removes.
            val removeLabel = stringResource(Res.string.note_remove_tag, tag)
            InputChip(
                selected = false,
                onClick = { onRemoveTag(tag) },
                label = { Text("#$tag") },
                trailingIcon = {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = removeLabel,
                        modifier = Modifier.size(InputChipDefaults.IconSize),
                    )
                },
            )
        }
        // Always shown, even with no tags, since it is the only way to open the tag dialog.
        AssistChip(
            onClick = onAddTag,
            label = { Text("+ tag") },
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
        )
    }
    // Omitted entirely when there are no backlinks, so no empty heading is shown.
    if (backlinks.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(Res.string.note_backlinks),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each entry passes its note's path to onOpenNote. The zero horizontal padding lines
            // the titles up with the heading above.
            for (back in backlinks) {
                TextButton(
                    onClick = { onOpenNote(back.path) },
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) { Text(back.title) }
            }
        }
    }
}
