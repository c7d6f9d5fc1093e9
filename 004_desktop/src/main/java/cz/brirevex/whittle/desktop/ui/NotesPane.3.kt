package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.move_note
import cz.brirevex.whittle.desktop.resources.project_assign
import cz.brirevex.whittle.desktop.resources.project_none
import cz.brirevex.whittle.desktop.resources.rename_note
import cz.brirevex.whittle.desktop.resources.vault_move_in
import cz.brirevex.whittle.desktop.resources.vault_move_out
import cz.brirevex.whittle.ui.NoteTreeNode
import org.jetbrains.compose.resources.stringResource

/**
 * Draws one tree row with its context menu, then its children below it.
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
    onMoveToVault: (String) -> Unit,
    vaultMode: VaultPaneMode,
    onCreateMapHere: (String) -> Unit,
) {
    // A node with no path is a folder; leaf nodes carry their note's path.
    val isFolder = node.path == null
    // Full folder key — built from the parent path the recursion carries down.
    val folderPath = if (parentPath.isEmpty()) node.name else "$parentPath/${node.name}"
    // A missing key counts as expanded, and only folders can collapse.
    val collapsed = isFolder && (collapsedFolders[folderPath] == true)
    val selected = node.path != null && node.path == selectedPath

    if (isFolder) {
        val deleteLabel = stringResource(Res.string.delete)
        // The menu reads folderPath captured here, so folderPath is a key and a moved or renamed
        // folder deletes the right path.
        val items = remember(onDeleteFolderRequest, deleteLabel, folderPath) {
            {
                listOf(
                    ContextMenuItem(deleteLabel) { onDeleteFolderRequest(folderPath) },
                )
            }
        }
        ContextMenuArea(items = items) {
            noteListTreeRowLambda1(collapsedFolders, folderPath, collapsed, depth, node, onCreateNoteHere, onCreateFolderHere, onCreateMapHere)
        }
    } else {
        // path was already found non-null above; the elvis only yields a non-null local for the
        // note branch.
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
        // Keyed by notePath, so the project menu's open state resets when this row shows a
        // different note.
        val showProjectMenu = remember(notePath) { mutableStateOf(false) }

        // The items lambda is rebuilt whenever a label, callback, the note or the vault mode
        // changes, so the menu never acts on a stale note.
        val items = remember(
            renameLabel, moveLabel, vaultMode, assignProjectLabel,
            deleteLabel, moveToVaultLabel, moveOutLabel, note,
            onRenameRequest, onMoveRequest, showProjectMenu, onDeleteRequest,
            notePath, onMoveToVault,
        ) {
            {
                noteListTreeRowLambda60(
                    renameLabel, moveLabel, vaultMode, assignProjectLabel, deleteLabel, onMoveToVault, note,
                    onRenameRequest, onMoveRequest, showProjectMenu, onDeleteRequest, notePath,
                    moveToVaultLabel, moveOutLabel,
                )
            }
        }

        ContextMenuArea(items = items) {
            noteListTreeRowLambda7(selected, onSelectPath, notePath, depth, showProjectMenu, note, node, onSave, projects, noProjectLabel)
        }
    }

    // A collapsed folder skips composing its whole subtree. Expanded rows recurse with depth + 1,
    // so a folder at depth 0 puts its children at depth 1.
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

@Composable
private fun NewFolderDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The typed name starts empty and survives recomposition while the dialog stays open.
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { newFolderDialogLambda3(onConfirm, name) },
        dismissButton = { newFolderDialogLambda4(onDismiss) },
        title = { },
        text = { newFolderDialogLambda5(name) },
    )
}
