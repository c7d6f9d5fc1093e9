/*
 * Builds the notes screen in Compose: a resizable folder tree on the left and, to its right, a
 * host-supplied mind map canvas, a markdown note editor or a placeholder. NotesPane picks the
 * right-hand view from the note whose path equals selectedPath, and it passes every change back to
 * the host through callbacks. NoteListColumn holds the tree's transient UI state: collapsed
 * folders, column width and which dialog is open. It turns dialog results into create, move,
 * rename and delete calls. NoteEditor keeps body and tag drafts for each note path and autosaves
 * them one second after the last change. Undo and redo go through an UndoHistory, and pending
 * edits are committed before each step.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.folder_root
import cz.brirevex.whittle.desktop.resources.move_note
import cz.brirevex.whittle.desktop.resources.move_note_dialog_cancel
import cz.brirevex.whittle.desktop.resources.move_note_dialog_confirm
import cz.brirevex.whittle.desktop.resources.move_note_dialog_title
import cz.brirevex.whittle.desktop.resources.move_note_target
import cz.brirevex.whittle.desktop.resources.new_note_default_title
import cz.brirevex.whittle.desktop.resources.note_backlinks_title
import cz.brirevex.whittle.desktop.resources.note_body_placeholder
import cz.brirevex.whittle.desktop.resources.note_field_title
import cz.brirevex.whittle.desktop.resources.note_no_selection
import cz.brirevex.whittle.desktop.resources.note_project_label
import cz.brirevex.whittle.desktop.resources.note_redo
import cz.brirevex.whittle.desktop.resources.note_rename_hint
import cz.brirevex.whittle.desktop.resources.note_show_editing
import cz.brirevex.whittle.desktop.resources.note_show_reading
import cz.brirevex.whittle.desktop.resources.note_undo
import cz.brirevex.whittle.desktop.resources.project_assign
import cz.brirevex.whittle.desktop.resources.project_none
import cz.brirevex.whittle.desktop.resources.rail_notes
import cz.brirevex.whittle.desktop.resources.rename_note
import cz.brirevex.whittle.desktop.resources.rename_note_cancel
import cz.brirevex.whittle.desktop.resources.rename_note_dialog_title
import cz.brirevex.whittle.desktop.resources.rename_note_save
import cz.brirevex.whittle.desktop.resources.tags
import cz.brirevex.whittle.desktop.resources.vault_move_in
import cz.brirevex.whittle.desktop.resources.vault_move_out
import cz.brirevex.whittle.ui.NoteTreeNode
import cz.brirevex.whittle.ui.UndoHistory
import cz.brirevex.whittle.ui.buildNoteTree
import cz.brirevex.whittle.ui.collectFolderPaths
import cz.brirevex.whittle.ui.focusOnOpen
import cz.brirevex.whittle.ui.sanitizeNoteFileName
import cz.brirevex.whittle.ui.uniqueNotePath
import java.awt.Cursor
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Starting width of the note list column; the drag handle can later move it anywhere between the
 * minimum and maximum below.
 */
private val NOTE_LIST_DEFAULT_WIDTH = 260.dp
private val NOTE_LIST_MIN_WIDTH = 180.dp
private val NOTE_LIST_MAX_WIDTH = 520.dp
/**
 * Indent per tree depth level, in dp; folder rows use depth * TREE_INDENT and note rows add 18 to
 * it.
 */
private const val TREE_INDENT = 12
private val TREE_FONT_SIZE = 13.sp
/**
 * Quiet period after the last body or tag change before NoteEditor commits and saves the draft.
 */
private const val AUTOSAVE_DELAY_MS = 1000L
/**
 * How long the "rename" hint stays visible after the title is clicked.
 */
private const val RENAME_HINT_DURATION_MS = 3500L

// Lays out the note list beside the editor, the mind map editor, or an
// empty-state placeholder when nothing is selected.
@Composable
fun RowScope.NotesPane(
    notes: List<Note>,
    folders: List<Folder>,
    projects: List<Project>,
    selectedPath: String?,
    onSelectPath: (String?) -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: (String) -> Unit,
    onCreateNote: (String?) -> Unit,
    onCreateFolder: (String, String?) -> Unit,
    /** Moves the note at the first path into the folder given second ("" = the root). */
    onMoveNote: (String, String?) -> Unit,
    onRenameNote: (String, Note) -> Unit,
    onDeleteFolder: (List<String>, List<String>) -> Unit,
    onMoveFolderContents: (List<String>, List<String>, String) -> Unit,
    findBacklinks: suspend (String) -> List<String>,
    onNavigateToPath: (String) -> Unit,
    editorMode: NoteEditorMode,
    onEditorModeChange: (NoteEditorMode) -> Unit,
    onMoveToVault: ((String) -> Unit)? = null,
    vaultMode: VaultPaneMode? = null,
    /** Canvas rendered for selected mind maps; null falls back to the normal editor. */
    mapEditor: (@Composable (Note) -> Unit)? = null,
    onCreateMap: ((String?) -> Unit)? = null,
    /** The folder the notes live in (the settings' vault path); shown in the source pill. */
    notesFolder: String? = null,
    /** Notes-folder menu actions; the menu and pill show only when the new/open pair is given. */
    onNewNotesFolder: (() -> Unit)? = null,
    onOpenNotesFolder: (() -> Unit)? = null,
    onRefreshNotesFolder: (() -> Unit)? = null,
    onClearNotesFolder: (() -> Unit)? = null,
) {
    // "+" creates in the folder the open note lives in.
    val onNewNote = { onCreateNote(selectedPath?.substringBeforeLast('/', missingDelimiterValue = "") ?: "") }
    // The list column always shows, whatever is selected on the right, so the tree stays usable
    // while a note or map is open.
    NoteListColumn(
        notes = notes,
        folders = folders,
        projects = projects,
        selectedPath = selectedPath,
        onSelectPath = onSelectPath,
        onSave = onSave,
        onDeleteRequest = onDeleteRequest,
        onCreateNote = onCreateNote,
        onCreateFolder = onCreateFolder,
        onMoveNote = onMoveNote,
        onRenameNote = onRenameNote,
        onDeleteFolder = onDeleteFolder,
        onMoveFolderContents = onMoveFolderContents,
        onMoveToVault = onMoveToVault,
        vaultMode = vaultMode,
        onCreateMap = onCreateMap,
        notesFolder = notesFolder,
        onNewNotesFolder = onNewNotesFolder,
        onOpenNotesFolder = onOpenNotesFolder,
        onRefreshNotesFolder = onRefreshNotesFolder,
        onClearNotesFolder = onClearNotesFolder,
    )

    // The selection is resolved against the current notes list, so a selectedPath that no longer
    // matches any note falls through to the placeholder.
    val selected = notes.firstOrNull { it.path == selectedPath }

    // A mind map only gets the canvas when the host supplies mapEditor; otherwise it opens in the
    // normal markdown editor like any other note.
    if (selected != null && selected.isMindMap && mapEditor != null) {
        // The host-owned canvas fills the content frame.
        Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // The canvas receives the whole Note and is responsible for saving it itself; none of
            // this file's save paths run for it.
            mapEditor(selected)
        }
    } else if (selected != null) {
        // NoteEditor keys its drafts on note.path, so selecting another note here resets its body,
        // tags and history.
        NoteEditor(
            note = selected,
            projects = projects,
            editorMode = editorMode,
            // Flips between reading and editing.
            onToggleEditorMode = {
                onEditorModeChange(
                    if (editorMode == NoteEditorMode.EDITING) NoteEditorMode.READING
                    else NoteEditorMode.EDITING
                )
            },
            onSave = onSave,
            onDeleteRequest = { onDeleteRequest(selected.path) },
            findBacklinks = findBacklinks,
            onNavigateToPath = onNavigateToPath,
            onNewNote = onNewNote,
            showProjects = vaultMode == null,
            modifier = Modifier.weight(1f),
        )
    } else {
        // Placeholder shown when no note matches selectedPath; it keeps the same padding and
        // background as the editor so the layout does not jump.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            // Top row with the "+" anchored to the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // With nothing selected, selectedPath is null and onNewNote creates in the root
                // folder (""); with "work/sub/n.md" open it creates in "work/sub".
                NewNoteButton(onNewNote)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Centred inside the weighted Box, which takes all height left below the button
                // row.
                Text(
                    stringResource(Res.string.note_no_selection),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// Note list column: the folder tree, its create, move, rename and delete
// dialogs, and the drag handle that resizes the column.
@Composable
private fun NoteListColumn(
    notes: List<Note>,
    folders: List<Folder>,
    projects: List<Project>,
    selectedPath: String?,
    onSelectPath: (String) -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: (String) -> Unit,
    onCreateNote: (folder: String) -> Unit,
    onCreateFolder: (parent: String, name: String) -> Unit,
    onMoveNote: (source: String, destFolder: String) -> Unit,
    onRenameNote: (oldPath: String, renamed: Note) -> Unit,
    onDeleteFolder: (notePaths: List<String>, folderPaths: List<String>) -> Unit,
    onMoveFolderContents: (notePaths: List<String>, folderPaths: List<String>, destParent: String) -> Unit,
    onMoveToVault: ((path: String) -> Unit)?,
    vaultMode: VaultPaneMode?,
    onCreateMap: ((folder: String) -> Unit)?,
    notesFolder: String?,
    onNewNotesFolder: (() -> Unit)?,
    onOpenNotesFolder: (() -> Unit)?,
    onRefreshNotesFolder: (() -> Unit)?,
    onClearNotesFolder: (() -> Unit)?,
) {
    // Keys are full folder paths such as "a/b"; true means collapsed. A folder with no entry
    // counts as expanded, so every folder starts open.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    // Rebuilt only when the notes or folders lists change, not on every recomposition such as a
    // resize drag or an opened dialog.
    val tree = remember(notes, folders) { buildNoteTree(notes, folders) }
    val notesByPath = remember(notes) { notes.associateBy { it.path } }
    // Derived from the tree but keyed on the same lists as the tree, so both are recomputed
    // together.
    val folderOptions = remember(notes, folders) { collectFolderPaths(tree) }
    // A non-null value opens NewFolderDialog for that parent; "" stands for the root.
    var newFolderParent by remember { mutableStateOf<String?>(null) }
    // Each of these dialog targets opens its dialog while non-null, and the dialog's confirm and
    // dismiss set it back to null, which closes it.
    var moveTarget by remember { mutableStateOf<Note?>(null) }
    var renameTarget by remember { mutableStateOf<Note?>(null) }
    var deleteFolderTarget by remember { mutableStateOf<String?>(null) }
    // Kept only in this composition, so the column returns to its default width when the pane
    // leaves and re-enters composition.
    var listWidth by remember { mutableStateOf(NOTE_LIST_DEFAULT_WIDTH) }
    val density = LocalDensity.current
    // The notes-folder menu and source pill are offered only when the host can open a folder.
    val hasNotesFolderActions = onNewNotesFolder != null && onOpenNotesFolder != null
    // The width comes from listWidth, which the handle Box after this column changes while
    // dragging.
    Column(
        modifier = Modifier
            .width(listWidth)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 12.dp, top = 16.dp, end = 6.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the title, a create menu for the root, and the notes-folder menu when the
        // host supports it.
        Row(
            modifier = Modifier.padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In vault mode the vault's own title replaces the generic notes label.
            Text(
                text = vaultMode?.title ?: stringResource(Res.string.rail_notes),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = MaterialTheme.typography.labelMedium.fontSize,
            )
            // All three root actions pass "" as the folder, meaning the top level.
            NoteCreateMenuButton(
                iconSize = 20.dp,
                onCreateNote = { onCreateNote("") },
                onCreateFolder = { newFolderParent = "" },
                onCreateMap = onCreateMap?.let { create -> { create("") } },
            )
            // Same condition as hasNotesFolderActions: both the new and the open callbacks are
            // required for the menu.
            if (onNewNotesFolder != null && onOpenNotesFolder != null) {
                // Refresh and Clear are offered only while a notes folder is set.
                VaultActionMenu(
                    onNewVault = onNewNotesFolder,
                    onOpenVault = onOpenNotesFolder,
                    onRefresh = if (notesFolder != null) onRefreshNotesFolder else null,
                    onClear = if (notesFolder != null) onClearNotesFolder else null,
                )
            }
        }
        // When a folder is set but no refresh callback exists, the else branch shows
        // VaultSourcePill with the folder name instead of "not connected".
        if (hasNotesFolderActions) {
            // With a folder set, the pill offers a refresh of the source. Without one it reads
            // "not connected".
            if (notesFolder != null && onRefreshNotesFolder != null) {
                SourcePill(notesFolder, onRefreshNotesFolder)
            } else {
                VaultSourcePill(notesFolder, onClearNotesFolder)
            }
        }
        // Only this inner column scrolls; the header and pill stay fixed above it because the
        // column takes the remaining height by weight.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Top-level nodes start the recursion with an empty parent path and depth 0, so their
            // folder keys are just their names.
            tree.children.values.forEach { child ->
                NoteListTreeRow(
                    node = child,
                    parentPath = "",
                    depth = 0,
                    collapsedFolders = collapsed,
                    selectedPath = selectedPath,
                    projects = projects,
                    notesByPath = notesByPath,
                    onSelectPath = onSelectPath,
                    onSave = onSave,
                    onDeleteRequest = onDeleteRequest,
                    onCreateNoteHere = onCreateNote,
                    onCreateFolderHere = { newFolderParent = it },
                    onMoveRequest = { moveTarget = it },
                    onRenameRequest = { renameTarget = it },
                    onDeleteFolderRequest = { path ->
                        // Empty folders are removed at once; folders with contents ask first.
                        val prefix = "$path/"
                        val hasContents = notes.any { it.path.startsWith(prefix) } ||
                            folders.any { it.path.startsWith(prefix) }
                        if (hasContents) {
                            // Opening the dialog happens here; the actual deletion waits for the
                            // user's choice in DeleteFolderDialog.
                            deleteFolderTarget = path
                        } else {
                            // The trailing slash in prefix keeps sibling folders apart: deleting
                            // "ab" ignores notes in "abc/", so "ab" can still count as empty and
                            // be removed at once.
                            onDeleteFolder(emptyList(), listOf(path))
                        }
                    },
                    onMoveToVault = onMoveToVault,
                    vaultMode = vaultMode,
                    onCreateMapHere = onCreateMap,
                )
            }
        }
    }
    // This 5dp strip beside the column is the resize handle; dragging it changes listWidth within
    // NOTE_LIST_MIN_WIDTH..NOTE_LIST_MAX_WIDTH.
    Box(
        modifier = Modifier
            .width(5.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                rememberDraggableState { delta ->
                    listWidth = with(density) { (listWidth.toPx() + delta).toDp() }
                        .coerceIn(NOTE_LIST_MIN_WIDTH, NOTE_LIST_MAX_WIDTH)
                },
                Orientation.Horizontal,
            ),
    )
    // The parent captured here stays fixed while the dialog is open, even if newFolderParent is
    // reassigned later.
    newFolderParent?.let { parent ->
        NewFolderDialog(
            onDismiss = { newFolderParent = null },
            onConfirm = { name ->
                onCreateFolder(parent, name)
                newFolderParent = null
            },
        )
    }
    // The move dialog lists folderOptions; choosing its root entry passes "" as the destination
    // folder.
    moveTarget?.let { note ->
        MoveNoteDialog(
            folderOptions = folderOptions,
            onDismiss = { moveTarget = null },
            onConfirm = { dest ->
                onMoveNote(note.path, dest)
                moveTarget = null
            },
        )
    }
    // The dialog starts from the note's title, while the path is recomputed from the sanitized
    // text on confirm.
    renameTarget?.let { note ->
        RenameNoteDialog(
            initialTitle = note.title,
            onDismiss = { renameTarget = null },
            onConfirm = { newName ->
                // Look up the latest version of the note, in case its path changed while this dialog was open.
                val latest = notesByPath[note.path] ?: note
                val sanitized = sanitizeNoteFileName(newName)
                // Skip if the sanitized name equals the current file name.
                val currentFileName = latest.path.substringAfterLast('/').removeSuffix(".md")
                if (sanitized != currentFileName) {
                    // For "work/Old.md" this gives folder "work" and prefix "work/"; a root note
                    // such as "Old.md" has no slash, so folder and prefix are both "".
                    val folder = latest.path.substringBeforeLast('/', "")
                    val prefix = if (folder.isEmpty()) "" else "$folder/"
                    // The note's own path is removed from the taken set, so its old name does not
                    // count as a clash when uniqueNotePath picks the new one.
                    val paths = notes.map { it.path }.toSet() - latest.path
                    val newPath = uniqueNotePath(paths, sanitized, prefix)
                    // The stored title keeps the trimmed text the user typed, while only the path
                    // uses the sanitized name; the old path is passed so the host can find what to
                    // replace.
                    onRenameNote(latest.path, latest.copy(path = newPath, title = newName, updatedAt = Clock.System.now()))
                }
                renameTarget = null
            },
        )
    }
    // Built each time the folder delete dialog is composed, from the target folder chosen in the
    // tree.
    deleteFolderTarget?.let { folder ->
        val otherFolders = folderOptions.filter { it != folder && !it.startsWith("$folder/") }
        // otherFolders drops the folder and all its descendants, so contents can never be moved
        // into the tree that is being deleted.
        DeleteFolderDialog(
            moveTargetOptions = otherFolders,
            onDismiss = { deleteFolderTarget = null },
            onConfirm = { action ->
                val paths = notesUnder(notes, folder)
                val sub = foldersUnderOrEqual(folders, folder) - folder
                when (action) {
                    is FolderDeleteAction.Cascade -> onDeleteFolder(paths, sub + folder)
                    is FolderDeleteAction.Move -> {
                        // Example: deleting "a" with notes "a/x.md" and "a/b/y.md" and subfolder
                        // "a/b" moves both notes and "a/b" to the target, then removes only "a";
                        // Cascade would delete the notes and folders "a/b" and "a".
                        onMoveFolderContents(paths, sub, action.targetFolder)
                        // Called after the move so the folder is removed only once its contents
                        // have been handed off.
                        onDeleteFolder(emptyList(), listOf(folder))
                    }
                }
                deleteFolderTarget = null
            },
        )
    }
}

/**
 * Renders one tree node, as a folder row or a note row, with its own context menu, then recurses
 * into its children one level deeper unless the folder is collapsed.
 */
@Composable
private fun NoteListTreeRow(
    node: NoteTreeNode,
    parentPath: String,
    depth: Int,
    collapsedFolders: SnapshotStateMap<String, Boolean>,
    selectedPath: String?,
    projects: List<Project>,
    notesByPath: Map<String, Note>,
    onSelectPath: (String) -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: (String) -> Unit,
    onCreateNoteHere: (String) -> Unit,
    onCreateFolderHere: (String) -> Unit,
    onMoveRequest: (Note) -> Unit,
    onRenameRequest: (Note) -> Unit,
    onDeleteFolderRequest: (String) -> Unit,
    onMoveToVault: ((String) -> Unit)?,
    vaultMode: VaultPaneMode?,
    onCreateMapHere: ((String) -> Unit)?,
) {
    // Folder nodes carry no path; only note nodes have one.
    val isFolder = node.path == null
    // Full folder key — built from the parent path the recursion carries down.
    val folderPath = if (parentPath.isEmpty()) node.name else "$parentPath/${node.name}"
    // Note rows are never collapsed, so any children of a note node are always rendered.
    val collapsed = isFolder && (collapsedFolders[folderPath] == true)
    // Row highlighting compares full paths, so two notes with the same name in different folders
    // are never both selected.
    val selected = node.path != null && node.path == selectedPath

    if (isFolder) {
        // Labels are read here in composable scope because the context menu's item lambda is not
        // composable and cannot call stringResource.
        val deleteLabel = stringResource(Res.string.delete)
        // Remembering the items lambda keeps the same instance across recompositions unless the
        // label, the folder path or the callback changes.
        val items = remember(onDeleteFolderRequest, deleteLabel, folderPath) {
            {
                listOf(
                    ContextMenuItem(deleteLabel) { onDeleteFolderRequest(folderPath) },
                )
            }
        }
        // Right-clicking a folder offers only Delete; creation goes through the row's own add
        // button.
        ContextMenuArea(items = items) {
            FolderRowContent(collapsedFolders, folderPath, collapsed, depth, node, onCreateNoteHere, onCreateFolderHere, onCreateMapHere)
        }
    } else {
        // isFolder is false here, so node.path is non-null; the elvis only yields a non-null
        // String.
        val notePath = node.path ?: return
        // May be null when the tree lists a path that has no loaded note.
        val note = notesByPath[notePath]
        val deleteLabel = stringResource(Res.string.delete)
        val moveLabel = stringResource(Res.string.move_note)
        val renameLabel = stringResource(Res.string.rename_note)
        val assignProjectLabel = stringResource(Res.string.project_assign)
        val noProjectLabel = stringResource(Res.string.project_none)
        val moveToVaultLabel = stringResource(Res.string.vault_move_in)
        val moveOutLabel = stringResource(Res.string.vault_move_out)
        // One flag for each note path, shared by the context menu entry that sets it and the row's
        // dropdown that reads and clears it.
        val showProjectMenu = remember(notePath) { mutableStateOf(false) }

        // Every value the items depend on is listed as a key, so a change to the note, a callback
        // or a label rebuilds the list.
        val items = remember(
            renameLabel, moveLabel, vaultMode, assignProjectLabel,
            deleteLabel, moveToVaultLabel, moveOutLabel, note,
            onRenameRequest, onMoveRequest, showProjectMenu, onDeleteRequest,
            notePath, onMoveToVault,
        ) {
            {
                // The list is built only when ContextMenuArea asks for it, which happens when the
                // menu opens.
                noteContextMenuItems(
                    renameLabel, moveLabel, vaultMode, assignProjectLabel, deleteLabel, onMoveToVault, note,
                    onRenameRequest, onMoveRequest, showProjectMenu, onDeleteRequest, notePath,
                    moveToVaultLabel, moveOutLabel,
                )
            }
        }

        // The project dropdown lives inside NoteRowContent so it anchors to the row, not to the
        // context menu.
        ContextMenuArea(items = items) {
            NoteRowContent(
                selected = selected,
                onSelectPath = onSelectPath,
                notePath = notePath,
                depth = depth,
                showProjectMenu = showProjectMenu,
                note = note,
                node = node,
                onSave = onSave,
                projects = projects,
                noProjectLabel = noProjectLabel,
            )
        }
    }

    // Child rows are only composed, not hidden, while expanded, so collapsing a folder drops its
    // whole subtree from composition.
    if (!collapsed) {
        node.children.values.forEach { child ->
            NoteListTreeRow(
                node = child,
                parentPath = folderPath,
                depth = depth + 1,
                collapsedFolders = collapsedFolders,
                selectedPath = selectedPath,
                projects = projects,
                notesByPath = notesByPath,
                onSelectPath = onSelectPath,
                onSave = onSave,
                onDeleteRequest = onDeleteRequest,
                onCreateNoteHere = onCreateNoteHere,
                onCreateFolderHere = onCreateFolderHere,
                onMoveRequest = onMoveRequest,
                onRenameRequest = onRenameRequest,
                onDeleteFolderRequest = onDeleteFolderRequest,
                onMoveToVault = onMoveToVault,
                vaultMode = vaultMode,
                onCreateMapHere = onCreateMapHere,
            )
        }
    }
}

/**
 * Folder row: chevron, folder icon, name and an add button whose create actions target this
 * folder's full path.
 */
@Composable
private fun FolderRowContent(
    collapsedFolders: SnapshotStateMap<String, Boolean>,
    folderPath: String,
    collapsed: Boolean,
    depth: Int,
    node: NoteTreeNode,
    onCreateNoteHere: (String) -> Unit,
    onCreateFolderHere: (String) -> Unit,
    onCreateMapHere: ((String) -> Unit)?,
) {
    // folderPath must be the same path string the tree reads for its visibility check, or
    // clicking would toggle a key the tree never reads. Clicking stores true or false and never
    // removes the entry.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { collapsedFolders[folderPath] = !collapsed }
            .padding(start = (depth * TREE_INDENT).dp, top = 1.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chevron points right when collapsed and down when expanded, matching the collapsed flag.
        Icon(
            if (collapsed) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
            null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            Icons.Filled.Folder,
            null,
            modifier = Modifier.size(13.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The 14dp chevron and 4dp gap set the offset that note rows line up with in
        // NoteRowContent.
        Spacer(Modifier.width(5.dp))
        // Long folder names are cut to one line with an ellipsis so the add button keeps its
        // place.
        Text(
            text = node.name,
            modifier = Modifier.weight(1f),
            fontSize = TREE_FONT_SIZE,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Smaller than the header's button (13dp icon in a 25dp circle) to fit the compact row.
        NoteCreateMenuButton(
            iconSize = 13.dp,
            onCreateNote = { onCreateNoteHere(folderPath) },
            onCreateFolder = { onCreateFolderHere(folderPath) },
            onCreateMap = onCreateMapHere?.let { { it(folderPath) } },
        )
    }
}

// One note row: indented name only, no "(count)" suffix.
@Composable
private fun NoteRowContent(
    selected: Boolean,
    onSelectPath: (String) -> Unit,
    notePath: String,
    depth: Int,
    showProjectMenu: MutableState<Boolean>,
    note: Note?,
    node: NoteTreeNode,
    onSave: (Note) -> Unit,
    projects: List<Project>,
    noProjectLabel: String,
) {
    // A 15% tint of the primary colour marks the selected note; other rows stay transparent.
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent
    // Remembered per callback and path so the click lambda passed to clickable stays the same
    // across recompositions.
    val onSelectPathRemembered = remember(onSelectPath, notePath) { { onSelectPath(notePath) } }
    // The Box lets the project DropdownMenu share the row's position as its anchor.
    Box {
        // For example, depth 0 starts at 18dp and depth 2 at 42dp: in line with the name of a
        // folder row, past its 14dp chevron and 4dp gap.
        Row(
            modifier = Modifier.fillMaxWidth().background(bg, RoundedCornerShape(6.dp))
                .clickable(onClick = onSelectPathRemembered)
                // Compact row: (depth*12 + 18)dp left start, growing per nesting step.
                .padding(start = (depth * TREE_INDENT + 18).dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed-width icon slot; mind-map notes get the tree glyph.
            Icon(
                if (note?.isMindMap == true) Icons.Filled.AccountTree else Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Fixed icon size plus this gap keep names aligned whether a row shows the map glyph
            // or the document glyph.
            Spacer(Modifier.width(5.dp))
            // Shows node.name from the tree, not note.title, so the label still renders when no
            // loaded note matches the path.
            Text(
                node.name,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = TREE_FONT_SIZE,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The context menu's "assign project" opens this menu; dismissing only closes it and
        // never saves.
        DropdownMenu(
            expanded = showProjectMenu.value,
            onDismissRequest = { showProjectMenu.value = false },
        ) {
            // First entry clears the project, the rest assign one of the known projects.
            NoteProjectMenuItems(note, onSave, showProjectMenu, projects, noProjectLabel)
        }
    }
}

/**
 * Položky kontextového menu noty. Move-out se přidá jen v režimu vaultu, Move-to-vault jen
 * při zadaném onMoveToVault; Přiřadit projekt jen v běžném režimu.
 */
private fun noteContextMenuItems(
    renameLabel: String,
    moveLabel: String,
    vaultMode: VaultPaneMode?,
    assignProjectLabel: String,
    deleteLabel: String,
    onMoveToVault: ((String) -> Unit)?,
    note: Note?,
    onRenameRequest: (Note) -> Unit,
    onMoveRequest: (Note) -> Unit,
    showProjectMenu: MutableState<Boolean>,
    onDeleteRequest: (String) -> Unit,
    notePath: String,
    moveToVaultLabel: String,
    moveOutLabel: String,
): List<ContextMenuItem> {
    // Mind mapy přenos do vaultu nepodporují.
    val allowVault = note != null && !note.isMindMap
    // Entries in order: rename, move, assign project, delete, move to vault, move out. Rename and
    // move do nothing when the note is null, while delete and the vault entries work on the path
    // alone.
    return listOfNotNull(
        ContextMenuItem(renameLabel) { note?.let(onRenameRequest) },
        ContextMenuItem(moveLabel) { note?.let(onMoveRequest) },
        if (vaultMode == null) ContextMenuItem(assignProjectLabel) { showProjectMenu.value = true } else null,
        ContextMenuItem(deleteLabel) { onDeleteRequest(notePath) },
        if (allowVault) onMoveToVault?.let { f -> ContextMenuItem(moveToVaultLabel) { f(notePath) } } else null,
        vaultMode?.let { mode -> ContextMenuItem(moveOutLabel) { mode.onMoveOut(notePath) } },
    )
}

/**
 * Dropdown entries for the note row's project menu; each entry saves a copy of the note with the
 * new projectId and then closes the menu.
 */
@Composable
private fun ColumnScope.NoteProjectMenuItems(
    note: Note?,
    onSave: (Note) -> Unit,
    showProjectMenu: MutableState<Boolean>,
    projects: List<Project>,
    noProjectLabel: String,
) {
    // Clears the project. With a null note nothing is saved, but the menu still closes.
    DropdownMenuItem(
        text = { Text(noProjectLabel) },
        onClick = remember(note, onSave, showProjectMenu) {
            {
                // The copy is taken from the note passed in, which comes from the notes list, not
                // from any open editor draft.
                note?.let { onSave(it.copy(projectId = null, updatedAt = Clock.System.now())) }
                showProjectMenu.value = false
            }
        },
    )
    // One entry per known project, in the order of the projects list.
    projects.forEach { project ->
        DropdownMenuItem(
            text = { Text(project.name) },
            onClick = remember(note, onSave, project, showProjectMenu) {
                {
                    // Stamps updatedAt so the assignment counts as an edit of the note.
                    note?.let { onSave(it.copy(projectId = project.id, updatedAt = Clock.System.now())) }
                    showProjectMenu.value = false
                }
            },
        )
    }
}

// Note-creation menu button: a circular add icon that opens a dropdown with the
// create-note, create-folder and create-map actions.
@Composable
private fun NoteCreateMenuButton(
    iconSize: Dp = 16.dp,
    onCreateNote: () -> Unit,
    onCreateFolder: () -> Unit,
    onCreateMap: (() -> Unit)? = null,
) {
    // Held as a MutableState as well as through the delegate, so NoteCreateMenuItems can close the
    // menu by setting expanded.value.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // The same label is used as the add icon's description and as the first menu entry.
    val newNoteLabel = stringResource(Res.string.new_note_default_title)

    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(iconSize + 12.dp)
                .clip(CircleShape)
                .clickable { expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            // Clicking the icon only opens the menu; nothing is created until an item is picked.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = newNoteLabel,
                modifier = Modifier.size(iconSize),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // Dropdown anchored to the add button.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The map entry shows only when onCreateMap is non-null; note and folder entries are
            // always listed.
            NoteCreateMenuItems(
                onCreateNote = onCreateNote,
                onCreateMap = onCreateMap,
                onCreateFolder = onCreateFolder,
                newNoteLabel = newNoteLabel,
                expanded = expandedState,
            )
        }
    }
}

/**
 * Menu entries of the create button; each one closes the menu first and then runs its action.
 */
@Composable
private fun ColumnScope.NoteCreateMenuItems(
    onCreateNote: () -> Unit,
    onCreateMap: (() -> Unit)?,
    onCreateFolder: () -> Unit,
    newNoteLabel: String,
    expanded: MutableState<Boolean>,
) {
    // Closing before the action means the menu is gone even if the action opens a dialog straight
    // away.
    DropdownMenuItem(text = { Text(newNoteLabel) }, onClick = {
        expanded.value = false
        onCreateNote()
    })
    if (onCreateMap != null) {
        // Present only when map creation is supported by the host.
        DropdownMenuItem(text = { Text("New map") }, onClick = {
            expanded.value = false
            onCreateMap()
        })
    }
    // The folder action only opens NewFolderDialog; the folder is created after a name is
    // confirmed.
    DropdownMenuItem(text = { Text("New folder") }, onClick = {
        expanded.value = false
        onCreateFolder()
    })
}

/**
 * Overflow menu for notes-folder actions. New and Open are always listed, while the optional items
 * depend on non-null callbacks.
 */
@Composable
private fun VaultActionMenu(
    onNewVault: () -> Unit,
    onOpenVault: () -> Unit,
    onRefresh: (() -> Unit)?,
    onClear: (() -> Unit)?,
) {
    // Local open or closed flag; the four entries all reset it before calling their action.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The 28dp button matches the size of the refresh and clear buttons in the pills.
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.MoreVert, "Vault actions", modifier = Modifier.size(16.dp))
        }
        // A fixed 280dp width leaves room for the longest label.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(280.dp),
        ) {
            // The host decides what "new" and "open" do, such as showing a file chooser; this menu
            // only forwards the click.
            DropdownMenuItem(
                text = { Text("New notes folder…", style = MaterialTheme.typography.labelSmall) },
                onClick = { expanded = false; onNewVault() },
            )
            DropdownMenuItem(
                text = { Text("Open notes folder…", style = MaterialTheme.typography.labelSmall) },
                onClick = { expanded = false; onOpenVault() },
            )
            // NoteListColumn passes null here when no notes folder is set, which hides Refresh and
            // Clear.
            if (onRefresh != null) {
                DropdownMenuItem(
                    text = { Text("Refresh", style = MaterialTheme.typography.labelSmall) },
                    onClick = { expanded = false; onRefresh() },
                )
            }
            if (onClear != null) {
                DropdownMenuItem(
                    text = { Text("Clear", style = MaterialTheme.typography.labelSmall) },
                    onClick = { expanded = false; onClear() },
                )
            }
        }
    }
}

/**
 * Pill for a connected notes folder: shows the folder's last path segment and a refresh button.
 */
@Composable
private fun SourcePill(vaultRoot: String, onRefresh: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the folder's last segment is shown, such as "Notes" for "/home/x/Notes/", with an
        // ellipsis if it still does not fit.
        Text(
            text = "Source: ${displayTail(vaultRoot)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Calls onRefresh straight away; no confirmation is asked.
        IconButton(onClick = onRefresh, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.Refresh, "Refresh", modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Pill without a refresh. It shows "not connected" for a null root, and the button appears only
 * with a clear callback.
 */
@Composable
private fun VaultSourcePill(vaultRoot: String?, onClear: (() -> Unit)?) {
    // Same layout as SourcePill, so switching between the two pills does not shift the tree below.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null root reads "not connected"; otherwise the last segment from displayTail is shown.
        Text(
            text = "Vault: ${vaultRoot?.let { displayTail(it) } ?: "not connected"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Without a clear callback the pill is text only.
        if (onClear != null) {
            IconButton(onClick = onClear, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Close, "Clear vault", modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Trailing separators are dropped, then the text after the last '/' is kept: "/home/x/Notes/"
 * gives "Notes". For "/" nothing is left, so ifBlank returns "/" unchanged. A path with only
 * backslashes has no '/', so it is returned whole.
 */
private fun displayTail(path: String): String =
    path.trimEnd('/', File.separatorChar).substringAfterLast('/').ifBlank { path }

/**
 * Asks for a folder name; the dialog is composed only while newFolderParent is set, so each
 * opening starts with an empty name.
 */
@Composable
private fun NewFolderDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The name lives in a MutableState passed down to both the field and the confirm button, so
    // Create enables as soon as text is typed.
    val name = remember { mutableStateOf("") }
    // The title slot is left empty; the field's placeholder tells the user what to enter.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { newFolderConfirmButton(onConfirm, name) },
        dismissButton = { newFolderDismissButton(onDismiss) },
        title = { },
        text = { newFolderNameField(name) },
    )
}

/**
 * Single-line name field that takes focus when the dialog opens.
 */
@Composable
private fun newFolderNameField(nameState: MutableState<String>) {
    val name = nameState.value
    val colors = transparentTextFieldColors()
    val modifier = Modifier.focusOnOpen()
    // Remembered without keys because nameState is itself remembered for the dialog's lifetime, so
    // one lambda serves every recomposition.
    val onValueChange: (String) -> Unit = remember { { value -> nameState.value = value } }
    TextField(
        value = name,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text("Folder name") },
        singleLine = true,
        colors = colors
    )
}

/**
 * Cancel only dismisses; no name is passed on.
 */
@Composable
private fun newFolderDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/**
 * Create button; it stays disabled while the name is blank.
 */
@Composable
private fun newFolderConfirmButton(onConfirm: (String) -> Unit, nameState: MutableState<String>) {
    // A name of only spaces keeps Create disabled, and " docs " is passed on as "docs".
    val confirmEnabled = nameState.value.isNotBlank()
    TextButton(
        onClick = { onConfirm(nameState.value.trim()) },
        enabled = confirmEnabled
    ) { Text("Create") }
}

/**
 * Asks for a new title; the caller turns it into a file name and path.
 */
@Composable
private fun RenameNoteDialog(
    initialTitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // initialTitle is read only on the first composition; later changes to the note's title do not
    // reset the typed text.
    val titleState = remember { mutableStateOf(initialTitle) }
    var newTitle by titleState
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.rename_note_dialog_title)) },
        text = {
            OutlinedTextField(
                value = newTitle,
                onValueChange = { newTitle = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusOnOpen(),
                label = { Text(stringResource(Res.string.note_field_title)) },
            )
        },
        confirmButton = { renameConfirmButton(onConfirm, titleState) },
        dismissButton = { renameDismissButton(onDismiss) },
    )
}

/**
 * Cancel leaves the note unchanged.
 */
@Composable
private fun renameDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(Res.string.rename_note_cancel)) }
}

/**
 * Save button; blank input keeps it disabled, and the text is trimmed before onConfirm, so the
 * stored title carries no outer spaces.
 */
@Composable
private fun renameConfirmButton(onConfirm: (String) -> Unit, titleState: MutableState<String>) {
    val confirmEnabled = titleState.value.isNotBlank()
    TextButton(
        onClick = { onConfirm(titleState.value.trim()) },
        enabled = confirmEnabled
    ) { Text(stringResource(Res.string.rename_note_save)) }
}

/**
 * A small dropdown dialog that lists existing note folders and an empty option
 * representing the notes-root (moving a note to the top level).
 */
@Composable
private fun MoveNoteDialog(
    folderOptions: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Read in composable scope so it can be passed to the non-composable menu items and to the
    // selected-folder label.
    val rootLabel = stringResource(Res.string.folder_root)

    val expanded = remember { mutableStateOf(false) }
    // Starts at "" (the root), so confirming without opening the dropdown moves the note to the
    // top level.
    val selectedFolder = remember { mutableStateOf("") }

    // The dialog state lives in this function, so each opening starts with the root chosen and the
    // dropdown closed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.move_note_dialog_title)) },
        text = { MoveNoteDialogContent(selectedFolder, folderOptions, rootLabel, expanded) },
        confirmButton = { moveConfirmButton(onConfirm, selectedFolder) },
        dismissButton = { moveDismissButton(onDismiss) },
    )
}

// Content of the move-note dialog: a column with a label, a bordered row that opens
// a folder dropdown, and the dropdown itself.
@Composable
private fun MoveNoteDialogContent(
    selected: MutableState<String>,
    folderOptions: List<String>,
    rootLabel: String,
    expanded: MutableState<Boolean>,
) {
    // Label, then the clickable field showing the chosen folder, with the dropdown anchored to
    // that field.
    Column {
        Text(
            stringResource(Res.string.move_note_target),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = MaterialTheme.typography.labelSmall.fontSize,
        )
        Spacer(Modifier.height(4.dp))
        Box {
            Row(
                modifier = Modifier
                    .border(
                        BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
                        RoundedCornerShape(6.dp),
                    )
                    .clickable { expanded.value = true }
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .fillMaxWidth(),
            ) {
                Text(
                    text = selected.value.ifEmpty { rootLabel },
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
            // Shares the expanded flag with the field, which opens it, and with the items, which
            // close it.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // The root entry comes first, followed by each folder path as written in
                // folderOptions.
                moveNoteDialogMenuItems(folderOptions, rootLabel, selected, expanded)
            }
        }
    }
}

/**
 * Folder items set the selection and close the menu like the root entry, in the same order.
 */
private fun selectFolder(
    folder: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // The value stored is the full folder path; it is passed unchanged to onConfirm and then
    // onMoveNote.
    selected.value = folder
    expanded.value = false
}

/**
 * Root entry first, then one entry per folder option; picking any of them records the choice and
 * closes the dropdown.
 */
@Composable
private fun ColumnScope.moveNoteDialogMenuItems(
    folderOptions: List<String>,
    rootLabel: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // The root entry writes "" directly rather than going through selectFolder.
    DropdownMenuItem(text = { Text(rootLabel) }, onClick = {
        selected.value = ""
        expanded.value = false
    })
    for (folder in folderOptions) {
        // Keyed only on folder; selected and expanded are remembered by MoveNoteDialog and stay
        // the same objects while it is open.
        val onClick =
            remember(
                folder
            ) {
                {
                    selectFolder(
                        folder,
                        selected,
                        expanded
                    )
                }
            }
        // Shows the full path such as "a/b", so nested folders with the same name can be told
        // apart.
        DropdownMenuItem(text = { Text(folder) }, onClick = onClick)
    }
}

/**
 * Cancel closes the dialog without moving.
 */
@Composable
private fun moveDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(Res.string.move_note_dialog_cancel)) }
}

/**
 * No enabled check: the selection is never null, and "" is a valid target meaning the root.
 */
@Composable
private fun moveConfirmButton(onConfirm: (String) -> Unit, selectedState: MutableState<String>) {
    // Passes the selection as it stands when the button is clicked, not the value at composition
    // time.
    TextButton(onClick = { onConfirm(selectedState.value) }) { Text(stringResource(Res.string.move_note_dialog_confirm)) }
}

// The note editing pane: undo/redo keys, tags, project assignment and backlinks.
@Composable
private fun NoteEditor(
    modifier: Modifier,
    note: Note,
    projects: List<Project>,
    editorMode: NoteEditorMode,
    onToggleEditorMode: () -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: () -> Unit,
    findBacklinks: suspend (String) -> List<String>,
    onNavigateToPath: (String) -> Unit,
    onNewNote: () -> Unit,
    showProjects: Boolean = true,
) {
    // Every remember below is keyed on this path, so opening another note starts fresh drafts, a
    // new history and cleared hints.
    val path = note.path
    // Stored so callbacks always read the freshest note.
    val currentNoteState = remember(path) { mutableStateOf(note) }
    // Updated on every composition so saves and commits copy the latest title, project and path
    // instead of those of the first composition.
    currentNoteState.value = note

    // Initialised from the note only when the path changes; later updates of note.rawMarkdown for
    // the same path do not overwrite what is being typed.
    val bodyState = remember(path) { mutableStateOf(note.rawMarkdown) }
    val tagsState = remember(path) { mutableStateOf(note.tags) }
    // Raised on each undo or redo and passed with the path to NoteBodyEditor, so the pair changes
    // even when the restored body equals an earlier one.
    val bodyRevisionState = remember(path) { mutableStateOf(0) }
    // Undo history of the body and tags drafts.
    val history = remember(path) { UndoHistory(NoteDraft(note.rawMarkdown, note.tags)) }

    // Local UI state scoped to this editor instance.
    val tagInputState = remember(path) { mutableStateOf("") }
    // Starts empty for each note and is filled by the backlinks effect below.
    val backlinksState = remember(path) { mutableStateOf(emptyList<String>()) }
    val showProjectMenuState = remember(path) { mutableStateOf(false) }
    val showRenameHintState = remember(path) { mutableStateOf(false) }

    val body = bodyState.value
    val tagSet = tagsState.value

    // Each change of body or tags cancels the running effect and starts a new delay, so saving
    // waits for a pause: changes at 0, 400 and 900 ms lead to one commit at about 1900 ms.
    LaunchedEffect(path, body, tagSet) {
        delay(AUTOSAVE_DELAY_MS)
        // If the draft already equals history.current, for example after an undo or a tag commit,
        // nothing is recorded or saved.
        noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
    }

    // Keyed on path only, so it is set up once per note and disposed when the note changes or the
    // editor leaves composition; it gets the same history and states as the rest of the editor.
    DisposableEffect(path) {
        NoteEditorDisposable(history, bodyState, tagsState, onSave, currentNoteState)
    }

    // Keyed on the flag's value: a click while the hint is showing sets true again, which changes
    // nothing, so the timer is not restarted.
    LaunchedEffect(showRenameHintState.value) {
        if (showRenameHintState.value) {
            // Once the delay has passed the hint hides itself; if the editor is disposed first,
            // the coroutine is cancelled.
            delay(RENAME_HINT_DURATION_MS)
            showRenameHintState.value = false
        }
    }

    val bodyPlaceholder = stringResource(Res.string.note_body_placeholder)
    val tagsPlaceholder = stringResource(Res.string.tags)

    // A projectId that matches no known project leaves assignedProject null, and the assign button
    // is shown instead of the pill.
    val assignedProject = projects.firstOrNull { it.id == note.projectId }

    // Backlinks are searched by the note's title and looked up again when the title or the path
    // changes.
    LaunchedEffect(path, note.title) {
        // The result replaces the list, and an empty result hides the backlinks panel.
        backlinksState.value = findBacklinks(note.title)
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown &&
                    e.key == Key.Z &&
                    (e.isMetaPressed || e.isCtrlPressed)
                ) {
                    // Shift with the same keys means redo, such as Ctrl+Shift+Z.
                    if (e.isShiftPressed) {
                        noteEditorRedo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState)
                    } else {
                        noteEditorUndo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState)
                    }
                    // Returning true consumes the key, so no child gets the Z press.
                    true
                } else {
                    // Every other key goes on to the focused field unchanged.
                    false
                }
            }
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            // Top row: optional project pill + new-note button
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Vault mode passes false, hiding the whole project area while the new-note button
                // stays.
                if (showProjects) {
                    Text(
                        text = stringResource(Res.string.note_project_label),
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    // An assigned project shows as a pill with a close icon; with none, an
                    // "assign" button opens a dropdown.
                    if (assignedProject != null) {
                        Row(
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Small dot in the project's own colour, or in the muted text colour
                            // when the colour is missing or unreadable.
                            Box(Modifier.size(7.dp).background(projectDisplayColor(assignedProject), CircleShape))
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = assignedProject.name,
                                fontSize = MaterialTheme.typography.labelSmall.fontSize,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(5.dp))
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = stringResource(Res.string.project_none),
                                modifier = Modifier
                                    .size(11.dp)
                                    .clickable {
                                        // Saves a copy of the note parameter with only the
                                        // projectId cleared and a new timestamp.
                                        onSave(note.copy(projectId = null, updatedAt = Clock.System.now()))
                                    },
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // The Box anchors the project dropdown to the assign button.
                        Box {
                            Row(
                                modifier = Modifier
                                    .border(BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline), RoundedCornerShape(6.dp))
                                    .clickable { showProjectMenuState.value = true }
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Add icon plus label make up the assign button; the whole row is
                                // the click target.
                                Icon(
                                    imageVector = Icons.Filled.Add,
                                    contentDescription = null,
                                    modifier = Modifier.size(11.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = stringResource(Res.string.project_assign),
                                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Lists every known project; picking one saves it and closes the menu.
                            DropdownMenu(
                                expanded = showProjectMenuState.value,
                                onDismissRequest = { showProjectMenuState.value = false },
                            ) {
                                // With an empty projects list the dropdown opens with no entries.
                                projects.forEach { project ->
                                    DropdownMenuItem(
                                        text = { Text(project.name) },
                                        onClick = {
                                            onSave(note.copy(projectId = project.id, updatedAt = Clock.System.now()))
                                            showProjectMenuState.value = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // Pushes the new-note button to the right edge whether or not the project area is
                // shown.
                Spacer(Modifier.weight(1f))
                // Creates in the folder of the open note, using the same onNewNote as the
                // placeholder.
                NewNoteButton(onNewNote)
            }

            // Title row: title text + undo/redo + reading/editing toggle + delete button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clicking the title only shows the rename hint; renaming itself goes through the
                // tree's context menu.
                Text(
                    text = note.title,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { showRenameHintState.value = true }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Greyed out and not clickable when the history reports nothing to undo.
                EditorIconButton(
                    Icons.AutoMirrored.Filled.Undo,
                    stringResource(Res.string.note_undo),
                    history.canUndo,
                    { noteEditorUndo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState) },
                )
                Spacer(Modifier.width(12.dp))
                // Same as undo but walks forward; greyed out when there is nothing to redo.
                EditorIconButton(
                    Icons.AutoMirrored.Filled.Redo,
                    stringResource(Res.string.note_redo),
                    history.canRedo,
                    { noteEditorRedo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState) },
                )
                Spacer(Modifier.width(12.dp))
                // The icon shows the mode a click switches to: the book in editing mode, the
                // pencil in reading mode.
                Icon(
                    imageVector = if (editorMode === NoteEditorMode.EDITING) Icons.AutoMirrored.Filled.MenuBook else Icons.Filled.Edit,
                    contentDescription = stringResource(
                        if (editorMode === NoteEditorMode.EDITING) Res.string.note_show_reading
                        else Res.string.note_show_editing
                    ),
                    modifier = Modifier.size(18.dp).clickable { onToggleEditorMode() },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(12.dp))
                // The delete icon asks the host to delete; the note is not removed here.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = stringResource(Res.string.delete),
                    modifier = Modifier
                        .size(18.dp)
                        .clickable {
                            // Pending edits are committed and saved first, so the host gets the
                            // latest body before it handles the delete request.
                            noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
                            // The request carries the path captured by NotesPane for this note.
                            onDeleteRequest()
                        },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Rename hint shown when title is tapped
            if (showRenameHintState.value) {
                // Shown for RENAME_HINT_DURATION_MS after a title click.
                Text(
                    text = stringResource(Res.string.note_rename_hint),
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                )
            }

            // Tags row; FlowRow needs the experimental layout opt-in.
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Chips come from the tag draft, not from note.tags, so additions and removals
                // show at once.
                tagsState.value.forEach { tag ->
                    RemovableChip(tag) {
                        // Removing a tag from a Set drops it once, whatever its position.
                        tagsState.value = tagsState.value - tag
                        // Tag edits are committed at once instead of waiting for the autosave
                        // delay.
                        noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
                    }
                }
                // The field's text is held by this editor, so it is cleared when a tag is added or
                // when another note opens.
                TagInputField(
                    tagInputState.value,
                    { t -> tagInputState.value = t },
                    tagsPlaceholder,
                    { tag ->
                        tagsState.value = tagsState.value + tag
                        // The field is cleared even when the tag was already present; adding it to
                        // the Set then changes nothing and the commit does nothing.
                        tagInputState.value = ""
                        // Commits the tag change straight away so it becomes a separate undo step
                        // from any body typing.
                        noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
                    },
                )
            }

            // Body editor — single weight, the only growing child
            NoteBodyEditor(
                bodyState.value,
                { c -> bodyState.value = c },
                { noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState) },
                editorMode,
                bodyPlaceholder,
                note.path to bodyRevisionState.value,
                Modifier.weight(1f).fillMaxWidth(),
            )

            // Backlinks panel — hidden when empty
            if (backlinksState.value.isNotEmpty()) {
                // Divider and heading appear only while at least one backlink is known.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                Text(
                    text = stringResource(Res.string.note_backlinks_title),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
                // Each link shows the file name without folder or ".md", such as "My Note" for
                // "work/My Note.md", and clicking it passes the full path to onNavigateToPath.
                backlinksState.value.forEach { backlinkPath ->
                    Text(
                        text = backlinkPath.substringAfterLast('/').removeSuffix(".md"),
                        modifier = Modifier.clickable { onNavigateToPath(backlinkPath) },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    )
                }
            }
        }
}

/**
 * Commit the current editor state into history and save it immediately.
 * Called before undo/redo. No-op if nothing changed since the last commit.
 */
internal fun noteEditorCommitNow(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
) {
    // The draft is built from the live states, so it includes typing that the autosave has not
    // reached yet.
    val draft = NoteDraft(bodyState.value, tagsState.value)
    // Compared with == against the history's current entry, so a repeated commit of the same draft
    // records nothing and saves nothing.
    if (draft == history.current) return
    // Recorded before saving, so the history already holds the draft whatever onSave does.
    history.record(draft)
    // Saving copies the other fields from currentNoteState, so title, project and path are the
    // latest known.
    noteEditorSave(onSave, currentNoteState, draft)
}

/** Apply a history snapshot to the editor and save it (undo/redo). */
private fun noteEditorApplySnapshot(
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    bodyRevisionState: MutableState<Int>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
    draft: NoteDraft?,
) {
    // A null snapshot leaves the editor states and the stored note untouched.
    if (draft == null) return
    // Body and tags are replaced together, because history entries hold both.
    bodyState.value = draft.body
    tagsState.value = draft.tags
    // Raised so that NoteBodyEditor receives a new path and revision pair after every applied
    // snapshot.
    bodyRevisionState.value++
    noteEditorSave(onSave, currentNoteState, draft)
}

/**
 * Commits pending edits, then applies whatever history.undo() returns.
 */
private fun noteEditorUndo(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
    bodyRevisionState: MutableState<Int>,
) {
    // The commit comes first so an edit still waiting for the autosave becomes its own history
    // entry before history.undo() is asked for an earlier one.
    noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
    // The restored body and tags change the autosave keys, but when the effect runs the draft
    // already equals history.current, so it does not record again.
    noteEditorApplySnapshot(bodyState, tagsState, bodyRevisionState, onSave, currentNoteState, history.undo())
}

/**
 * Mirror of noteEditorUndo using history.redo().
 */
private fun noteEditorRedo(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
    bodyRevisionState: MutableState<Int>,
) {
    // An unsaved edit is committed before redo, the same as before undo.
    noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
    // A null from history.redo() leaves the editor as it is.
    noteEditorApplySnapshot(bodyState, tagsState, bodyRevisionState, onSave, currentNoteState, history.redo())
}

// A tag chip; clicking it removes the tag.
@Composable
internal fun RemovableChip(label: String, onRemove: () -> Unit) {
    // Never drawn as selected; a click anywhere on the chip, not only on the close icon, calls
    // onRemove.
    InputChip(
        selected = false,
        onClick = onRemove,
        label = { Text(label) },
        trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove $label") },
    )
}

/**
 * Single-line tag entry; text is kept by the caller and a tag is added only on the Done action.
 */
@Composable
private fun TagInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onAdd: (String) -> Unit,
) {
    // Typing only updates the caller's text; nothing is added until Done is pressed.
    TextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        // Enter is the Done action, so it adds the typed tag.
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions =
            KeyboardActions(
                onDone = {
                    val tag = value
                    if (tag.isNotBlank()) {
                        // " work " is added as "work".
                        onAdd(tag.trim())
                    } else {
                        // Blank input, such as spaces alone, is cleared and no tag is added.
                        onValueChange("")
                    }
                },
            ),
    )
}

// The project's "#RRGGBB" colour; a missing or unreadable one falls back to the muted text colour.
@Composable
internal fun projectDisplayColor(project: Project): Color =
    project.color?.let { hex ->
        try {
            // Prefixing "ff" makes the colour fully opaque, since Color(Long) reads ARGB.
            Color(("ff" + hex.removePrefix("#")).toLong(16))
        } catch (_: NumberFormatException) {
            // Text that is not hex fails toLong(16), and null here makes the elvis pick the
            // fallback colour.
            null
        }
    } ?: MaterialTheme.colorScheme.onSurfaceVariant

/**
 * An 18dp clickable icon; the disabled state dims it and blocks clicks.
 */
@Composable
private fun EditorIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled icons are drawn at 35% alpha of the muted colour.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 1f else 0.35f)
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint,
        modifier = Modifier
            .size(18.dp)
            .clickable(enabled = enabled, onClick = onClick),
    )
}

/**
 * Filled "New note" button used both above the editor and on the empty placeholder.
 */
@Composable
private fun NewNoteButton(onClick: () -> Unit) {
    // The click goes straight to the caller; the target folder is decided by NotesPane's
    // onNewNote.
    Button(onClick = onClick) {
        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("New note")
    }
}

// Paths of all notes lying anywhere below the given folder.
private fun notesUnder(notes: List<Note>, folderPath: String): List<String> =
    notes.filter { it.path.startsWith("$folderPath/") }.map { it.path }

// The folder itself plus every folder nested below it, without duplicates.
private fun foldersUnderOrEqual(folders: List<Folder>, folderPath: String): List<String> =
    (listOf(folderPath) + folders.filter { it.path.startsWith("$folderPath/") }.map { it.path }).distinct()

// Writes the draft's body and tags into the current note and stamps the update time.
private fun noteEditorSave(onSave: (Note) -> Unit, currentNote: MutableState<Note>, draft: NoteDraft) {
    // The draft's body and tags replace those of the latest note, while every other field comes
    // from currentNote.value.
    onSave(
        currentNote.value.copy(
            rawMarkdown = draft.body,
            tags = draft.tags,
            updatedAt = Clock.System.now(),
        )
    )
}
