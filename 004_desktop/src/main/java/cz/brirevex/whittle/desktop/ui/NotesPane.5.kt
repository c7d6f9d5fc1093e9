package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.note_backlinks_title
import cz.brirevex.whittle.desktop.resources.note_body_placeholder
import cz.brirevex.whittle.desktop.resources.note_project_label
import cz.brirevex.whittle.desktop.resources.note_redo
import cz.brirevex.whittle.desktop.resources.note_rename_hint
import cz.brirevex.whittle.desktop.resources.note_show_editing
import cz.brirevex.whittle.desktop.resources.note_show_reading
import cz.brirevex.whittle.desktop.resources.note_undo
import cz.brirevex.whittle.desktop.resources.project_assign
import cz.brirevex.whittle.desktop.resources.project_none
import cz.brirevex.whittle.desktop.resources.tags
import cz.brirevex.whittle.ui.UndoHistory
import kotlin.time.Clock
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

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
    // Every remember below is keyed on the path, so opening another note discards all drafts, undo
    // history and local UI state, and seeds them again from the new note.
    val path = note.path
    // Stored so callbacks always read the freshest note.
    val currentNoteState = remember(path) { mutableStateOf(note) }
    // Written on every recomposition so the save, undo and dispose callbacks, which outlive a
    // single composition, read the latest note for this path rather than the one captured when
    // they were created.
    currentNoteState.value = note

    // The drafts are seeded only when the path changes; later updates to the same note do not
    // overwrite what is being typed.
    val bodyState = remember(path) { mutableStateOf(note.rawMarkdown) }
    val tagsState = remember(path) { mutableStateOf(note.tags) }
    // Starts at 0 for each note. Undo and redo receive it, and it is paired with the path as the
    // body editor's key.
    val bodyRevisionState = remember(path) { mutableStateOf(0) }
    // Undo history of the body and tags drafts.
    val history = remember(path) { UndoHistory(NoteDraft(note.rawMarkdown, note.tags)) }

    // Local UI state scoped to this editor instance.
    val tagInputState = remember(path) { mutableStateOf("") }
    val backlinksState = remember(path) { mutableStateOf(emptyList<String>()) }
    val showProjectMenuState = remember(path) { mutableStateOf(false) }
    val showRenameHintState = remember(path) { mutableStateOf(false) }

    val body = bodyState.value
    val tagSet = tagsState.value

    // Debounced save: every change to the body or tags restarts this effect, so a commit happens
    // only after 1000 ms without edits. It also runs once when a note is opened.
    LaunchedEffect(path, body, tagSet) {
        delay(1000)
        commitNow(history, bodyState, tagsState, onSave, currentNoteState)
    }

    // Flushes edits still inside the debounce window. On a path change, the lambda still holds the
    // previous note's states, so the pending draft is committed to the note it was typed into.
    DisposableEffect(path) {
        onDispose { commitNow(history, bodyState, tagsState, onSave, currentNoteState) }
    }

    // Hides the rename hint after 3.5 s. Showing it again while it is visible does not restart the
    // timer, because the key value stays true.
    LaunchedEffect(showRenameHintState.value) {
        if (showRenameHintState.value) {
            delay(3500)
            showRenameHintState.value = false
        }
    }

    val bodyPlaceholder = stringResource(Res.string.note_body_placeholder)
    stringResource(Res.string.tags)

    // Null both when the note has no project and when its project id matches none in the list.
    // Either way the assign button is shown.
    val assignedProject = projects.firstOrNull { it.id == note.projectId }

    // Backlinks are looked up by title, so the query runs again on a rename as well as on a path
    // change.
    LaunchedEffect(path, note.title) {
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
                    // Shift plus Ctrl/Cmd+Z is redo. Only KeyDown is matched, so each press is one
                    // step.
                    if (e.isShiftPressed) {
                        redo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState)
                    } else {
                        undo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState)
                    }
                    // Consuming the event keeps the child field from also applying it.
                    true
                } else {
                    // All other keys pass through to the children untouched.
                    false
                }
            }
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            // Top row: optional project pill + new-note button
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showProjects) {
                    Text(
                        text = stringResource(Res.string.note_project_label),
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    if (assignedProject != null) {
                        Row(
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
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
                                        // Clearing the project saves straight from the incoming
                                        // note with a fresh timestamp. It bypasses the body and
                                        // tag drafts, so it is not recorded in the undo history.
                                        onSave(note.copy(projectId = null, updatedAt = Clock.System.now()))
                                    },
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        Box {
                            Row(
                                modifier = Modifier
                                    .border(BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline), RoundedCornerShape(6.dp))
                                    .clickable { showProjectMenuState.value = true }
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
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
                            DropdownMenu(
                                expanded = showProjectMenuState.value,
                                onDismissRequest = { showProjectMenuState.value = false },
                            ) {
                                // With an empty project list, the menu opens with no entries.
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
                // Takes the remaining width, pushing the new-note button to the end of the row.
                Spacer(Modifier.weight(1f))
                NewNoteButton(onNewNote)
            }

            // Title row: title text + undo/redo + reading/editing toggle + delete button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = note.title,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { showRenameHintState.value = true }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The enabled flag is read from the history during composition, so it reflects the
                // history as of the last recomposition.
                EditorIconButton(
                    Icons.AutoMirrored.Filled.Undo,
                    stringResource(Res.string.note_undo),
                    history.canUndo,
                    { undo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState) },
                )
                Spacer(Modifier.width(12.dp))
                EditorIconButton(
                    Icons.AutoMirrored.Filled.Redo,
                    stringResource(Res.string.note_redo),
                    history.canRedo,
                    { redo(history, bodyState, tagsState, onSave, currentNoteState, bodyRevisionState) },
                )
                Spacer(Modifier.width(12.dp))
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
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = stringResource(Res.string.delete),
                    modifier = Modifier
                        .size(18.dp)
                        .clickable {
                            // Commits the pending draft before the delete request, so edits still
                            // inside the debounce window are not dropped first.
                            commitNow(history, bodyState, tagsState, onSave, currentNoteState)
                            onDeleteRequest()
                        },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Rename hint shown when title is tapped
            if (showRenameHintState.value) {
                Text(
                    text = stringResource(Res.string.note_rename_hint),
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                )
            }

            // Tags row
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                tagsState.value.forEach { tag ->
                    RemovableChip(tag) {
                        // Tag removal is committed at once rather than waiting for the debounce,
                        // so each tag change is its own undo step.
                        tagsState.value = tagsState.value - tag
                        commitNow(history, bodyState, tagsState, onSave, currentNoteState)
                    }
                }
                TagInputField(
                    tagInputState.value,
                    { t -> tagInputState.value = t },
                    { tag ->
                        tagsState.value = tagsState.value + tag
                        // The input is cleared before committing, so the field is empty again once
                        // the tag appears.
                        tagInputState.value = ""
                        commitNow(history, bodyState, tagsState, onSave, currentNoteState)
                    },
                )
            }

            // Body editor — single weight, the only growing child
            NoteBodyEditor(
                bodyState.value,
                { c -> bodyState.value = c },
                { commitNow(history, bodyState, tagsState, onSave, currentNoteState) },
                editorMode,
                bodyPlaceholder,
                note.path to bodyRevisionState.value,
                Modifier.weight(1f).fillMaxWidth(),
            )

            // Backlinks panel — hidden when empty
            if (backlinksState.value.isNotEmpty()) {
                // The panel stays hidden while the list is empty, which includes the time before
                // the first lookup returns.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                Text(
                    text = stringResource(Res.string.note_backlinks_title),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                )
                // Shows only the file name without ".md" (for example "notes/ideas/plan.md" shows
                // as "plan"), but navigates with the full path.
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
