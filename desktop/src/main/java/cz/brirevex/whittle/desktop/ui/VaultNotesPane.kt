/*
 * Hosts the shared Notes pane over a vault-backed note store, keeping the open note's path, a
 * pending new-note request and a pending delete path as local Compose state. Each gesture from
 * NotesPane becomes a store call (save, create, replace, delete, folder changes). When a note's
 * path changes or the note is removed, the selection is moved or cleared to match. Creating and
 * deleting go through dialogs: the pane only sets the request state, and the dialog's confirm
 * handler changes the store and resets that state. An outside request in actions.openPath selects
 * that note and is then acknowledged through actions.onOpened.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.delete_note_message
import cz.brirevex.whittle.desktop.resources.delete_note_title
import cz.brirevex.whittle.desktop.resources.rail_vault
import cz.brirevex.whittle.ui.NewNoteRequest
import cz.brirevex.whittle.ui.buildNoteTree
import cz.brirevex.whittle.ui.collectFolderPaths
import cz.brirevex.whittle.ui.movedNote
import cz.brirevex.whittle.ui.planNewNote
import cz.brirevex.whittle.ui.uniqueNotePath
import cz.brirevex.whittle.ui.vault.VaultNoteActions
import cz.brirevex.whittle.ui.vault.VaultNoteStore
import kotlin.time.Clock
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop Notes pane backed by one vault cache: the shared Notes chrome with vault-backed
 * store and actions. The pane builds its own [VaultPaneMode] from the vault title and the
 * move-out action.
 */
@Composable
fun VaultNotesPane(
    store: VaultNoteStore,
    actions: VaultNoteActions,
    editorMode: NoteEditorMode,
    onEditorModeChange: (NoteEditorMode) -> Unit,
) {
    // Path of the open note, or null when none is open; the move, rename and delete handlers below
    // update it so it follows the affected note.
    var selectedPath by remember { mutableStateOf<String?>(null) }

    // Honour an outside request to open a specific note.
    LaunchedEffect(actions.openPath) {
        // The effect re-runs only when openPath changes, and onOpened is called after selecting so
        // the actions side learns the request was handled.
        actions.openPath?.let { p ->
            selectedPath = p
            actions.onOpened()
        }
    }
    // A non-null value shows the new-note dialog; the string it carries is the folder the pane
    // asked to create in, or empty.
    var newNoteRequest by remember { mutableStateOf<NewNoteRequest?>(null) }
    // A non-null path shows the delete confirmation for that note.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    // Rebuilt on each recomposition from the localized vault title and the move-out action.
    val mode = VaultPaneMode(
        title = stringResource(Res.string.rail_vault),
        onMoveOut = actions.moveOut,
    )

    Row(Modifier.fillMaxSize()) {
        NotesPane(
            notes = store.notes,
            folders = store.folders,
            projects = emptyList(),
            selectedPath = selectedPath,
            onSelectPath = { selectedPath = it },
            onSave = store::save,
            onDeleteRequest = { pendingDelete = it },
            onCreateNote = { newNoteRequest = NewNoteRequest(it ?: "") },
            onCreateFolder = { parentPath, name ->
                store.createFolder(if (parentPath.isEmpty()) name.orEmpty() else "$parentPath/${name.orEmpty()}")
            },
            onMoveNote = { oldPath, targetFolder ->
                // The pane hands over the target folder; the file name is kept and deduped there.
                val moved = store.find(oldPath)?.let { note ->
                    movedNote(note, targetFolder.orEmpty(), store.notes.mapTo(HashSet()) { it.path }, Clock.System.now())
                }
                if (moved != null) {
                    // The note is replaced under its old key, then the selection follows it so the
                    // editor keeps showing the moved note.
                    store.replace(oldPath, moved)
                    if (selectedPath == oldPath) selectedPath = moved.path
                }
            },
            onRenameNote = { oldPath, renamed ->
                store.replace(oldPath, renamed)
                if (selectedPath == oldPath) selectedPath = renamed.path
            },
            onDeleteFolder = { notePaths, folderPaths ->
                notePaths.forEach(store::delete)
                store.deleteFolders(folderPaths)
                if (selectedPath in notePaths) selectedPath = null
            },
            onMoveFolderContents = { notePaths, folderPaths, targetFolder ->
                val prefix = if (targetFolder.isEmpty()) "" else "$targetFolder/"
                val taken = store.notes.map { it.path }.toMutableSet()
                notePaths.forEach { oldPath ->
                    val note = store.find(oldPath) ?: return@forEach
                    // Releasing the note's own path first keeps a note that stays in its current
                    // folder from clashing with itself.
                    taken.remove(oldPath)
                    // For example "work/plan.md" gives the base name "plan", which is then placed
                    // under the target prefix such as "archive/".
                    val baseName = oldPath.substringAfterLast('/').removeSuffix(".md")
                    val newPath = uniqueNotePath(taken, baseName, prefix)
                    // Reserving the new path stops a later note in the same batch with the same
                    // base name from getting that path too.
                    taken.add(newPath)
                    // Only the path and timestamp change; the rest of the note is copied as is.
                    store.replace(oldPath, note.copy(path = newPath, updatedAt = Clock.System.now()))
                    if (selectedPath == oldPath) selectedPath = newPath
                }
                store.deleteFolders(folderPaths)
            },
            // The pane asks by the open note's title.
            findBacklinks = { title -> store.backlinks(title) },
            onNavigateToPath = { path ->
                if (store.find(path) != null) selectedPath = path
            },
            editorMode = editorMode,
            onEditorModeChange = onEditorModeChange,
            onMoveToVault = actions.moveToOtherVault,
            vaultMode = mode,
        )
    }

    newNoteRequest?.let { req ->
        val folderPaths = remember(store) {
            collectFolderPaths(buildNoteTree(store.notes, store.folders))
        }
        // The dialog's project argument is ignored and null is passed to planNewNote, since this
        // pane shows no projects; the created note becomes the selection.
        NewNoteDialog(
            request = req,
            folderOptions = folderPaths,
            projects = emptyList(),
            onDismiss = { newNoteRequest = null },
            onCreate = { noteTitle, folder, _ ->
                val plan = planNewNote(noteTitle, folder, null, store.notes, store.folders, Clock.System.now())
                store.create(plan.note)
                newNoteRequest = null
                selectedPath = plan.note.path
            },
            showProjects = false,
        )
    }

    // The note is deleted only on confirm; dismissing or cancelling just clears the pending path.
    pendingDelete?.let { path ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    store.delete(path)
                    if (selectedPath == path) selectedPath = null
                    pendingDelete = null
                }) { Text(stringResource(Res.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(stringResource(Res.string.delete_note_title)) },
            text = { Text(stringResource(Res.string.delete_note_message)) },
        )
    }
}
