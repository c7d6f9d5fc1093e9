package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.brirevex.whittle.ui.NoteTreeNode
import java.io.File

/**
 * Left column of the notes screen. It shows the optional vault action bar, a header menu, and
 * either an empty-state message or the folder/note tree of the open vault. The tree is built from
 * the non-null notes in notesByPath.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesPane(
    livePaperEnabled: Boolean,
    vaultRoot: String?,
    projects: List<LiterateProjectInfo>,
    notesByPath: Map<String, EditableNote?>,
    selectedPath: String?,
    onSelectPath: (String?) -> Unit,
    onSaveNote: (EditableNote) -> Unit,
    onDeleteNote: (EditableNote) -> Unit,
    onCreateNoteHere: (String) -> Unit,
    onCreateFolderHere: (String) -> Unit,
    onCreateMapHere: (String) -> Unit,
    onMoveNoteToPath: (EditableNote, String) -> Unit,
    onRenameNote: (EditableNote) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onMoveToVault: (EditableNote) -> Unit,
    onNewVault: () -> Unit,
    onOpenVault: () -> Unit,
    onRefreshVault: () -> Unit,
    onClearVault: () -> Unit,
) {
    val vaultMode = LocalVaultPaneMode.current
    val hasVault = vaultRoot != null
    // Folder paths the user has collapsed. Everything expands by default.
    val collapsedFolders = remember { mutableStateMapOf<String, Boolean>() }

    Column(
        modifier = Modifier.fillMaxHeight().width(NoteListWidth),
    ) {
        if (livePaperEnabled) {
            val wb = if (vaultRoot == null) cz.brirevex.whittle.ui.VaultWorkbenchState()
                     else cz.brirevex.whittle.ui.VaultWorkbenchState(vaultRoot = vaultRoot)
            cz.brirevex.whittle.desktop.vault.VaultActions(
                workbench = wb,
                onOpenVault = onOpenVault,
                onNewNote = { onCreateNoteHere("") },
                onOpenNotePicker = { },
                onOpenLeanpubFlow = { },
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
        TreeHeader(
            all = vaultMode == VaultPaneMode.All,
            onNewVault = onNewVault,
            onOpenVault = onOpenVault,
            onRefreshVault = if (hasVault) onRefreshVault else null,
            onClearVault = if (hasVault) onClearVault else null,
        )

        // Without a vault root, no tree or pill is shown, only this hint.
        if (vaultRoot == null) {
            Text(
                text = "No literate sources. New or open a folder to get started.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(12.dp),
            )
        } else {
            // In All mode the pill offers clearing the vault. Otherwise it offers a refresh of the
            // source.
            if (vaultMode == VaultPaneMode.All) {
                VaultSourcePill(vaultRoot, onClearVault)
            } else {
                SourcePill(vaultRoot, onRefreshVault)
            }
            // The tree is rebuilt only when vaultRoot or notesByPath compares unequal to its
            // previous value. If notesByPath is changed in place, it still equals the stored
            // reference and the old tree stays.
            val tree = remember(vaultRoot, notesByPath) {
                // Null entries are dropped here, so paths whose note is null produce no row.
                buildNoteTree(notesByPath.values.filterNotNull(), VaultFilter())
            }
            LazyColumn(modifier = Modifier.fillMaxHeight()) {
                noteTreeItems(
                    tree = tree,
                    depth = 0,
                    parentPath = "",
                    collapsedFolders = collapsedFolders,
                    selectedPath = selectedPath,
                    projects = projects,
                    notesByPath = notesByPath,
                    onSelectPath = onSelectPath,
                    onSave = onSaveNote,
                    onDeleteRequest = onDeleteNote,
                    onCreateNote = onCreateNoteHere,
                    onCreateFolder = onCreateFolderHere,
                    onMoveRequest = {},
                    onRenameRequest = onRenameNote,
                    onDeleteFolderRequest = onDeleteFolder,
                    onMoveToVault = onMoveToVault,
                    vaultMode = vaultMode,
                    onCreateMap = onCreateMapHere,
                )
            }
        }
    }
}


// ---- Hierarchical tree ----


@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private fun LazyListScope.noteTreeItems(
    tree: NoteTreeNode,
    depth: Int,
    parentPath: String,
    collapsedFolders: SnapshotStateMap<String, Boolean>,
    selectedPath: String?,
    projects: List<LiterateProjectInfo>,
    notesByPath: Map<String, EditableNote?>,
    onSelectPath: (String?) -> Unit,
    onSave: (EditableNote) -> Unit,
    onDeleteRequest: (EditableNote) -> Unit,
    onCreateNote: (String) -> Unit,
    onCreateFolder: (String) -> Unit,
    onMoveRequest: (EditableNote) -> Unit,
    onRenameRequest: (EditableNote) -> Unit,
    onDeleteFolderRequest: (String) -> Unit,
    onMoveToVault: (EditableNote) -> Unit,
    vaultMode: VaultPaneMode,
    onCreateMap: ((folderPath: String) -> Unit)?,
) {
    // At every level, all subfolders, with their expanded contents, come before that level's own
    // notes.
    tree.folders.forEach { sub ->
        val folderPath = buildPath(parentPath, sub.name)
        // The "folder:" and "note:" prefixes keep a folder key and a note key apart even when both
        // carry the same path, since LazyColumn keys must be unique.
        item(key = "folder:$folderPath") {
            NoteListTreeRow(
                node = sub.copy(path = folderPath),
                parentPath = parentPath,
                depth = depth,
                collapsedFolders = collapsedFolders,
                selectedPath = selectedPath,
                projects = projects,
                notesByPath = notesByPath,
                onSelectPath = onSelectPath,
                onSave = onSave,
                onDeleteRequest = onDeleteRequest,
                onCreateNoteHere = onCreateNote,
                onCreateFolderHere = onCreateFolder,
                onMoveRequest = onMoveRequest,
                onRenameRequest = onRenameRequest,
                onDeleteFolderRequest = onDeleteFolderRequest,
                onMoveToVault = onMoveToVault,
                vaultMode = vaultMode,
                onCreateMapHere = onCreateMap,
            )
        }
        // Only an explicit true hides a folder's contents, so a path with no map entry shows
        // expanded. The folder's own row is still emitted when it is collapsed.
        if (collapsedFolders[folderPath] != true) {
            noteTreeItems(
                tree = sub.copy(path = folderPath),
                depth = depth + 1,
                parentPath = folderPath,
                collapsedFolders = collapsedFolders,
                selectedPath = selectedPath,
                projects = projects,
                notesByPath = notesByPath,
                onSelectPath = onSelectPath,
                onSave = onSave,
                onDeleteRequest = onDeleteRequest,
                onCreateNote = onCreateNote,
                onCreateFolder = onCreateFolder,
                onMoveRequest = onMoveRequest,
                onRenameRequest = onRenameRequest,
                onDeleteFolderRequest = onDeleteFolderRequest,
                onMoveToVault = onMoveToVault,
                vaultMode = vaultMode,
                onCreateMap = onCreateMap,
            )
        }
    }
    tree.notes.forEach { note ->
        item(key = "note:${note.relPath}") {
            // Notes are indented one level deeper than folder rows in the same folder. At the
            // root, folders sit at depth 0 and notes at depth 1.
            NoteListRow(
                note = note,
                depth = depth + 1,
                selectedPath = selectedPath,
                projects = projects,
                notesByPath = notesByPath,
                onSelectPath = onSelectPath,
                onSave = onSave,
                onDeleteRequest = onDeleteRequest,
                onMoveRequest = onMoveRequest,
                onRenameRequest = onRenameRequest,
                onMoveToVault = onMoveToVault,
                vaultMode = vaultMode,
            )
        }
    }
}

/**
 * Title row with the overflow menu. The title reads "All" in All mode and "Vault" otherwise.
 */
@Composable
private fun TreeHeader(
    all: Boolean,
    onNewVault: () -> Unit,
    onOpenVault: () -> Unit,
    onRefreshVault: (() -> Unit)?,
    onClearVault: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (all) "All" else "Vault",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        VaultActionMenu(
            onNewVault = onNewVault,
            onOpenVault = onOpenVault,
            onRefresh = onRefreshVault,
            onClear = onClearVault,
        )
    }
}

/**
 * Overflow menu for vault-level actions. New and Open are always listed, while the optional items
 * depend on non-null callbacks.
 */
@Composable
private fun VaultActionMenu(
    onNewVault: () -> Unit,
    onOpenVault: () -> Unit,
    onRefresh: (() -> Unit)?,
    onClear: (() -> Unit)?,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.MoreVert, "Vault actions", modifier = Modifier.size(16.dp))
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(280.dp),
        ) {
            DropdownMenuItem(
                text = { Text("New literate source…", style = MaterialTheme.typography.labelSmall) },
                onClick = { expanded = false; onNewVault() },
            )
            DropdownMenuItem(
                text = { Text("Open literate source folder…", style = MaterialTheme.typography.labelSmall) },
                onClick = { expanded = false; onOpenVault() },
            )
            // Refresh and Clear appear only when a callback is supplied.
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
 * Shows the last path segment of the source root, with a refresh button.
 */
@Composable
private fun SourcePill(vaultRoot: String, onRefresh: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Source: ${displayTail(vaultRoot)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onRefresh, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.Refresh, "Refresh", modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Pill for All mode. It shows "not connected" for a null root, and the button appears only with a
 * clear callback.
 */
@Composable
private fun VaultSourcePill(vaultRoot: String?, onClear: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Vault: ${vaultRoot?.let { displayTail(it) } ?: "not connected"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (onClear != null) {
            IconButton(onClick = onClear, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Refresh, "Clear vault", modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Only '/' splits the path, so a path using only '\' shows whole. Examples: "/home/u/notes/" gives
 * "notes", and "/" trims to blank and falls back to "/".
 */
private fun displayTail(path: String): String =
    path.trimEnd('/', File.separatorChar).substringAfterLast('/').ifBlank { path }

/**
 * Whole-row click toggles the folder's collapsed state. The trailing button creates items inside
 * this folder.
 */
@Composable
private fun NoteListTreeRow(
    node: NoteTreeNode,
    parentPath: String,
    depth: Int,
    collapsedFolders: SnapshotStateMap<String, Boolean>,
    selectedPath: String?,
    projects: List<LiterateProjectInfo>,
    notesByPath: Map<String, EditableNote?>,
    onSelectPath: (String?) -> Unit,
    onSave: (EditableNote) -> Unit,
    onDeleteRequest: (EditableNote) -> Unit,
    onCreateNoteHere: (String) -> Unit,
    onCreateFolderHere: (String) -> Unit,
    onMoveRequest: (EditableNote) -> Unit,
    onRenameRequest: (EditableNote) -> Unit,
    onDeleteFolderRequest: (String) -> Unit,
    onMoveToVault: (EditableNote) -> Unit,
    vaultMode: VaultPaneMode,
    onCreateMapHere: ((String) -> Unit)?,
) {
    val folderPath = buildPath(parentPath, node.name)
    // This must build the same path string as noteTreeItems does for its visibility check, or
    // clicking would toggle a key the tree never reads. Clicking stores true or false and never
    // removes the entry.
    val collapsed = collapsedFolders[folderPath] == true
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { collapsedFolders[folderPath] = !collapsed }
            .padding(start = (depth * 12).dp, top = 1.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
        Spacer(Modifier.width(5.dp))
        Text(
            text = node.name,
            modifier = Modifier.weight(1f),
            fontSize = TREE_FONT_SIZE,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        NoteCreateMenuButton(
            iconSize = 13.dp,
            onCreateNote = { onCreateNoteHere(folderPath) },
            onCreateFolder = { onCreateFolderHere(folderPath) },
            onCreateMap = onCreateMapHere?.let { { it(folderPath) } },
        )
    }
}

// ---- Drill ----
private val TREE_FONT_SIZE = 11.sp

/**
 * "+" button with a menu to create a note, folder or, when supported, map in the bound location.
 * The iconSize only sizes the arrow glyph.
 */
@Composable
private fun NoteCreateMenuButton(
    iconSize: Dp,
    onCreateNote: () -> Unit,
    onCreateFolder: () -> Unit,
    onCreateMap: (() -> Unit)?,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Add, "New here")
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    null,
                    modifier = Modifier.size(iconSize),
                )
            }
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            DropdownMenuItem(
                text = { Text("New note") },
                onClick = { open = false; onCreateNote() },
            )
            DropdownMenuItem(
                text = { Text("New folder") },
                onClick = { open = false; onCreateFolder() },
            )
            if (onCreateMap != null) {
                DropdownMenuItem(
                    text = { Text("New map") },
                    onClick = { open = false; onCreateMap() },
                )
            }
        }
    }
}
