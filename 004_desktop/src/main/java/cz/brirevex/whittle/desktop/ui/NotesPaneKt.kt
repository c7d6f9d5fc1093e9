package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.rail_notes
import cz.brirevex.whittle.ui.NoteTreeNode
import cz.brirevex.whittle.ui.buildNoteTree
import cz.brirevex.whittle.ui.collectFolderPaths
import org.jetbrains.compose.resources.stringResource
import java.awt.Cursor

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
    onMoveToVault: (path: String) -> Unit,
    vaultMode: VaultPaneMode?,
    onCreateMap: ((folder: String) -> Unit)?,
) {
    // Keyed by path, so collapse state survives when the tree is rebuilt.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    val tree = remember(notes, folders) { buildNoteTree(notes, folders) }
    val notesByPath = remember(notes) { notes.associateBy { it.path } }
    // Uses the same keys as tree, since the options come from it.
    val folderOptions = remember(notes, folders) { collectFolderPaths(tree) }
    var newFolderParent by remember { mutableStateOf<String?>(null) }
    var moveTarget by remember { mutableStateOf<Note?>(null) }
    var renameTarget by remember { mutableStateOf<Note?>(null) }
    var deleteFolderTarget by remember { mutableStateOf<String?>(null) }
    var listWidth by remember { mutableStateOf(NOTE_LIST_DEFAULT_WIDTH) }
    val density = LocalDensity.current
    Column(
        modifier = Modifier
            .width(listWidth)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 12.dp, top = 16.dp, end = 6.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = vaultMode?.title ?: stringResource(Res.string.rail_notes),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = MaterialTheme.typography.labelMedium.fontSize,
            )
            // The empty string stands for the root folder, so these actions create at top level.
            NoteCreateMenuButton(
                size = 20.dp,
                onCreateNote = { onCreateNote("") },
                onNewFolder = { newFolderParent = "" },
                onCreateMap = onCreateMap?.let { create -> { create("") } },
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The root node itself is never drawn; its children start at depth 0 with the empty
            // string as their parent path.
            tree.children.values.forEach { child ->
                NoteListTreeRow(
                    node = child,
                    parentPath = "",
                    depth = 0,
                    collapsed = collapsed,
                    selectedPath = selectedPath,
                    projects = projects,
                    notesByPath = notesByPath,
                    onSelect = onSelectPath,
                    onSave = onSave,
                    onDeleteRequest = onDeleteRequest,
                    onCreateNote = onCreateNote,
                    onNewFolder = { newFolderParent = it },
                    onMoveNote = { moveTarget = it },
                    onRenameNote = { renameTarget = it },
                    onDeleteFolder = { path ->
                        // Empty folders are removed at once; folders with contents ask first.
                        val prefix = "$path/"
                        val hasContents = notes.any { it.path.startsWith(prefix) } ||
                            folders.any { it.path.startsWith(prefix) }
                        if (hasContents) {
                            // The folder has notes or subfolders, so a confirmation dialog opens
                            // instead of deleting.
                            deleteFolderTarget = path
                        } else {
                            // No note paths are passed because the prefix check found none.
                            onDeleteFolder(emptyList(), listOf(path))
                        }
                    },
                    onMoveToVault = onMoveToVault,
                    vaultMode = vaultMode,
                    onCreateMap = onCreateMap,
                )
            }
        }
    }
    // This 5dp strip beside the column is the resize handle; dragging it changes listWidth.
    Box(
        modifier = Modifier
            .width(5.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                rememberDraggableState { delta ->
                    listWidth = with(density) { (listWidth.toPx() + delta).coerceAtLeast(0f).toDp() }
                },
                Orientation.Horizontal,
            ),
    )
    // Each dialog shows while its target is non-null; both confirm and dismiss clear it.
    newFolderParent?.let { parent ->
        NewFolderDialog(
            onDismiss = { newFolderParent = null },
            onConfirm = { name ->
                onCreateFolder(parent, name)
                newFolderParent = null
            },
        )
    }
    moveTarget?.let { note ->
        MoveNoteDialog(
            folderOptions = folderOptions,
            onDismiss = { moveTarget = null },
            onMove = { dest ->
                onMoveNote(note.path, dest)
                moveTarget = null
            },
        )
    }
    renameTarget?.let { note ->
        RenameNoteDialog(
            currentTitle = note.title,
            onDismiss = { renameTarget = null },
            onRename = { newTitle ->
                val current = notesByPath[note.path] ?: note
                val newPath = generateUniqueNotePath(newTitle, notes.mapTo(HashSet()) { it.path })
                onRenameNote(note.path, current.copy(title = newTitle, path = newPath))
                renameTarget = null
            },
        )
    }
    deleteFolderTarget?.let { folder ->
        val otherFolders = folderOptions.filter { it != folder && !it.startsWith("$folder/") }
        DeleteFolderDialog(
            otherFolders = otherFolders,
            onDismiss = { deleteFolderTarget = null },
            onDelete = { action ->
                val prefix = "$folder/"
                val paths = notes.filter { it.path.startsWith(prefix) }.map { it.path }
                val sub = folders.filter { it.path.startsWith(prefix) }.map { it.path }
                when (action) {
                    is FolderDeleteAction.DeleteAll -> onDeleteFolder(paths, sub + folder)
                    is FolderDeleteAction.MoveTo -> {
                        // Subfolders are moved along with the notes, but the folder itself is left
                        // out of the list and removed on the next line.
                        onMoveFolderContents(paths, sub, action.destination)
                        // Runs only after the contents have moved, with an empty note list and
                        // just this folder, so removing the folder takes nothing that was moved
                        // out of it.
                        onDeleteFolder(emptyList(), listOf(folder))
                    }
                }
                deleteFolderTarget = null
            },
        )
    }
}
