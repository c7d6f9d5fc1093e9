package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.note_no_selection
import org.jetbrains.compose.resources.stringResource

private val NOTE_LIST_DEFAULT_WIDTH = 260.dp
private val NOTE_LIST_MIN_WIDTH = 180.dp
private val NOTE_LIST_MAX_WIDTH = 520.dp
private const val TREE_INDENT = 12
private val TREE_FONT_SIZE = 13.sp
private const val AUTOSAVE_DELAY_MS = 1000L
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
) {
    // "+" creates in the folder the open note lives in.
    val onNewNote = { onCreateNote(selectedPath?.substringBeforeLast('/', missingDelimiterValue = "") ?: "") }
    // The list is drawn whatever is selected and takes its own width, while the branch below takes
    // the remaining width through weight(1f).
    NoteListColumn(
        notes = notes,
        folders = folders,
        projects = projects,
        selectedPath = selectedPath,
        onSelectPath = onSelectPath,
        onSave = onSave,
        onRequestDelete = onDeleteRequest,
        onCreateNote = onCreateNote,
        onCreateFolder = onCreateFolder,
        onMoveNote = onMoveNote,
        onRenameNote = onRenameNote,
        onDeleteFolder = onDeleteFolder,
        onMoveFolderContents = onMoveFolderContents,
        onMoveToVault = onMoveToVault,
        vaultMode = vaultMode,
        onCreateMap = onCreateMap,
    )

    // A selectedPath with no matching note, such as one just deleted, finds nothing here and falls
    // through to the placeholder below instead of failing.
    val selected = notes.firstOrNull { it.path == selectedPath }

    // A mind map only opens in the canvas when the host supplies mapEditor; otherwise it is shown
    // in the plain NoteEditor like any other note.
    if (selected != null && isMindMap(selected) && mapEditor != null) {
        // The host-owned canvas fills the content frame.
        Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            mapEditor(selected)
        }
    } else if (selected != null) {
        // The project picker is hidden whenever a vaultMode is given, and delete always targets
        // the note shown here.
        NoteEditor(
            note = selected,
            projects = projects,
            mode = editorMode,
            // Flips between reading and editing.
            onToggleMode = {
                onEditorModeChange(
                    if (editorMode == NoteEditorMode.EDITING) NoteEditorMode.READING
                    else NoteEditorMode.EDITING
                )
            },
            onSave = onSave,
            onDelete = { onDeleteRequest(selected.path) },
            findBacklinks = findBacklinks,
            onNavigateToPath = onNavigateToPath,
            onNewNote = onNewNote,
            showProjectPicker = vaultMode == null,
            modifier = Modifier.weight(1f),
        )
    } else {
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
                NewNoteButton(onNewNote)
            }
            // The weight makes this box fill the height under the top row, so the message is
            // centred in the free area.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(Res.string.note_no_selection),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
