package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.ui.UndoHistory
import cz.brirevex.whittle.ui.sanitizeNoteFileName
import cz.brirevex.whittle.ui.uniqueNotePath
import kotlin.time.Clock

private val NOTE_LIST_MIN_WIDTH = 180.dp
private val NOTE_LIST_MAX_WIDTH = 560.dp

/**
 * Commit the current editor state into history and save it immediately.
 * Called before undo/redo. No-op if nothing changed since the last commit.
 */
private fun noteEditorCommitNow(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
) {
    val draft = NoteDraft(noteEditorBody(bodyState), noteEditorTags(tagsState))
    // Identical drafts are neither recorded nor saved, so repeated undo/redo presses add no
    // duplicate entries.
    if (draft == history.current) return
    history.record(draft)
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
    // A null snapshot means there is nothing to undo or redo, so the editor is left as is and
    // nothing is saved.
    if (draft == null) return
    setNoteEditorBody(bodyState, draft.body)
    setNoteEditorTags(tagsState, draft.tags)
    // The revision is bumped on every applied snapshot, so it changes even when the restored body
    // equals the text already shown.
    setNoteEditorBodyRevision(bodyRevisionState, noteEditorBodyRevision(bodyRevisionState) + 1)
    noteEditorSave(onSave, currentNoteState, draft)
}

private fun noteEditorUndo(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
    bodyRevisionState: MutableState<Int>,
) {
    // Commit the live text first so unrecorded typing becomes its own history entry. Without this,
    // undo would step back past those edits and they would be lost.
    noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
    noteEditorApplySnapshot(bodyState, tagsState, bodyRevisionState, onSave, currentNoteState, history.undo())
}

private fun noteEditorRedo(
    history: UndoHistory<NoteDraft>,
    bodyState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    onSave: (Note) -> Unit,
    currentNoteState: MutableState<Note>,
    bodyRevisionState: MutableState<Int>,
) {
    // Same pre-commit as undo, so edits typed after an undo become the current entry before redo
    // is attempted.
    noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
    noteEditorApplySnapshot(bodyState, tagsState, bodyRevisionState, onSave, currentNoteState, history.redo())
}

@Composable
private fun NoteListColumn(
    notes: List<Note>,
    folders: List<Folder>,
    projects: List<Project>,
    selectedPath: String,
    onSelectPath: (String?) -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: (Note) -> Unit,
    onCreateNote: (String) -> Unit,
    onCreateFolder: (String, String) -> Unit,
    onMoveNote: (String, String) -> Unit,
    onRenameNote: (String, Note) -> Unit,
    onDeleteFolder: (List<String>, List<String>) -> Unit,
    onMoveFolderContents: (List<String>, List<String>, String) -> Unit,
    onMoveToVault: (String) -> Unit,
    vaultMode: VaultPaneMode,
    onCreateMap: (String) -> Unit,
) {
    var selectedId by remember { mutableStateOf<String?>(null) }
    var newFolderParent by remember { mutableStateOf<String?>(null) }
    var moveDialogNote by remember { mutableStateOf<Note?>(null) }
    var renameDialogNote by remember { mutableStateOf<Note?>(null) }
    // rawPath of a folder awaiting deletion confirmation (it still has notes under it)
    var folderPendingDelete by remember { mutableStateOf<String?>(null) }
    // The starting width lies inside NOTE_LIST_MIN_WIDTH..NOTE_LIST_MAX_WIDTH.
    var listWidth by remember { mutableStateOf(280.dp) }
    val density = LocalDensity.current

    // Rebuilt only when the notes list changes, so path lookups stay in step with it.
    val notesByPath = remember(notes) { notes.associateBy { it.path } }

    // If the selected path points to a deleted file, reset to the tree root.
    // Skip the reset while notes is still empty.
    LaunchedEffect(notes, selectedPath) {
        if (notes.isEmpty()) return@LaunchedEffect
        // The root value itself never triggers a reset, even though no note has that path.
        if (selectedPath != ExploratoryStateControl.DEFAULT_STATE_VALUE && !notesByPath.containsKey(selectedPath)) {
            onSelectPath(ExploratoryStateControl.DEFAULT_STATE_VALUE)
        }
    }

    // Reset keyboard selection when the selected path changes.
    LaunchedEffect(selectedPath) {
        selectedId = null
    }

    Column(modifier = Modifier.width(listWidth).fillMaxHeight()) {
        NoteTreePane(
            notes = notes,
            folders = folders,
            projects = projects,
            selectedPath = selectedPath,
            selectedId = selectedId,
            onSelectId = { note -> selectedId = note?.path },
            onSelectPath = { path -> onSelectPath(path) },
            onSave = onSave,
            onDeleteRequest = onDeleteRequest,
            onCreateNote = onCreateNote,
            onCreateFolder = { parent -> newFolderParent = parent },
            onMoveNote = { note -> moveDialogNote = note },
            onRenameNote = { note -> renameDialogNote = note },
            onDeleteFolder = { folderPath ->
                val affected = notesUnder(notes, folderPath)
                if (affected.isEmpty()) {
                    // A folder with no notes under it is deleted at once, without a dialog. The
                    // list covers the folder itself and every folder below it.
                    onDeleteFolder(emptyList(), foldersUnderOrEqual(folders, folderPath))
                } else {
                    folderPendingDelete = folderPath
                }
            },
            onMoveToVault = onMoveToVault,
            onCreateMap = onCreateMap,
            showMoveToVault = vaultMode == VaultPaneMode.NOTES,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        PaneResizeHandle(Orientation.Horizontal) { delta ->
            listWidth = (listWidth + with(density) { delta.toDp() }).coerceIn(NOTE_LIST_MIN_WIDTH, NOTE_LIST_MAX_WIDTH)
        }
    }

    newFolderParent?.let { parentPath ->
        FolderNameDialog(
            title = Strings.noteNewFolderTitle,
            label = Strings.noteNewFolderLabel,
            confirmText = Strings.actionCreate,
            onDismiss = { newFolderParent = null },
            onConfirm = { name ->
                onCreateFolder(parentPath, name)
                newFolderParent = null
            },
        )
    }

    moveDialogNote?.let { note ->
        MoveNoteDialog(
            folders = folders,
            currentFolder = note.path.substringBeforeLast('/', ""),
            onDismiss = { moveDialogNote = null },
            onConfirm = { targetFolder ->
                val fileName = note.path.substringAfterLast('/')
                val newPath = if (targetFolder.isEmpty()) fileName else "$targetFolder/$fileName"
                if (newPath != note.path) onMoveNote(note.path, newPath)
                moveDialogNote = null
            },
        )
    }

    renameDialogNote?.let { note ->
        RenameNoteDialog(
            note = note,
            existingPaths = notes.map { it.path }.toSet() - note.path,
            onDismiss = { renameDialogNote = null },
            onConfirm = { newName ->
                // Look up the latest version of the note, in case its path changed while this dialog was open.
                val latest = notesByPath[note.path] ?: note
                val sanitized = sanitizeNoteFileName(newName)
                // Skip if the sanitized name equals the current file name.
                val currentFileName = latest.path.substringAfterLast('/').removeSuffix(".md")
                if (sanitized != currentFileName) {
                    val folder = latest.path.substringBeforeLast('/', "")
                    val prefix = if (folder.isEmpty()) "" else "$folder/"
                    // The note's own path is excluded, so uniqueNotePath does not treat the note
                    // as colliding with itself. With "work/Plan.md", the prefix is "work/".
                    val paths = notes.map { it.path }.toSet() - latest.path
                    val newPath = uniqueNotePath(paths, sanitized, prefix)
                    // The title keeps the name as typed, while only the path uses the sanitized
                    // form.
                    onRenameNote(latest.path, latest.copy(path = newPath, title = newName, updatedAt = Clock.System.now()))
                }
                renameDialogNote = null
            },
        )
    }

    folderPendingDelete?.let { folderPath ->
        DeleteFolderDialog(
            folders = folders,
            currentFolder = folderPath,
            onDismiss = { folderPendingDelete = null },
            onConfirm = { action ->
                val affected = notesUnder(notes, folderPath)
                val affectedFolders = foldersUnderOrEqual(folders, folderPath)
                when (action) {
                    is FolderDeleteAction.Move ->
                        onMoveFolderContents(affected, affectedFolders, action.targetFolder)
                    FolderDeleteAction.Cascade ->
                        onDeleteFolder(affected, affectedFolders)
                }
                folderPendingDelete = null
            },
        )
    }
}

@Composable
private fun NoteCreateMenuButton(
    onCreateNote: () -> Unit,
    onCreateFolder: () -> Unit,
    onCreateMap: (() -> Unit)? = null,
    newNoteLabel: String = Strings.noteNew,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.Add, contentDescription = Strings.noteCreateContentDescription)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu closes before the callback runs, so it is already gone if the callback
            // opens a dialog.
            DropdownMenuItem(text = { Text(newNoteLabel) }, onClick = {
                expanded = false
                onCreateNote()
            })
            // The map entry is shown only when a map callback is supplied.
            if (onCreateMap != null) {
                DropdownMenuItem(text = { Text(Strings.mapNew) }, onClick = {
                    expanded = false
                    onCreateMap()
                })
            }
            DropdownMenuItem(text = { Text(Strings.noteNewFolder) }, onClick = {
                expanded = false
                onCreateFolder()
            })
        }
    }
}
