package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.ui.UndoHistory
import kotlin.time.Clock

@Composable
fun NoteEditor(
    modifier: Modifier = Modifier,
    note: Note,
    projects: List<Project> = emptyList(),
    editorMode: NoteEditorMode,
    onToggleEditorMode: () -> Unit,
    onSave: (Note) -> Unit,
    onDeleteRequest: () -> Unit,
    findBacklinks: suspend (String) -> List<Note>,
    onNavigateToPath: (String) -> Unit,
    onNewNote: () -> Unit,
    showProjects: Boolean,
) {
    val currentNote by remember { mutableStateOf(note) }

    // Undo history starts from the incoming note and restarts when another note is opened.
    val history =
        remember(note.id) {
            // sameGroup returns true only when two drafts' tags differ; drafts that change only
            // the body return false.
            UndoHistory(
                initial = NoteDraft(body = note.body, tags = note.tagsJson.decodeTags()),
                sameGroup = { old, new -> old.tags != new.tags },
            )
        }
    // Keyed on note.id, so opening another note reloads body and tags. A new note object with the
    // same id keeps the local edits.
    var body by remember(note.id) { mutableStateOf(note.body) }
    var tags by remember(note.id) { mutableStateOf(note.tagsJson.decodeTags()) }

    var tagInput by remember(note.id) { mutableStateOf("") }

    // Typing in the body alone never saves. Edits are recorded and saved only here, when a tag is
    // added or removed, on delete, or on dispose.
    fun commitNow() {
        val draft = NoteDraft(body = body, tags = tags)
        history.record(draft)
        onSave(
            currentNote.copy(
                body = draft.body,
                tagsJson = draft.tags.encodeTags(),
                updatedAt = Clock.System.now(),
            ),
        )
    }

    // Save pending edits when the editor leaves this note.
    DisposableEffect(note.id) {
        // Runs when note.id changes or the editor leaves composition. The closure was built with
        // the previous note's body and tags states, so it saves that note's edits rather than the
        // newly opened one's.
        onDispose { commitNow() }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
    ) {
        TextField(
            value = body,
            onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth().weight(1f),
            placeholder = { Text("Write your note…") },
        )
        Spacer(Modifier.height(12.dp))
        // FlowRow needs the experimental layout opt-in.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            tags.forEach { tag ->
                InputChip(
                    selected = false,
                    onClick = {
                        tags = tags - tag
                        commitNow()
                    },
                    label = { Text(tag) },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove $tag") },
                )
            }
            TextField(
                value = tagInput,
                onValueChange = { tagInput = it },
                placeholder = { Text("Add tag") },
                singleLine = true,
                keyboardActions =
                    KeyboardActions(
                        onDone = {
                            val tag = tagInput
                            if (tag.isNotBlank()) {
                                // The blank check uses the raw input but the stored tag is
                                // trimmed, so "  work " is added as "work". Blank input is dropped
                                // but still clears the field.
                                tags = tags + tag.trim()
                                commitNow()
                            }
                            tagInput = ""
                        },
                    ),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            var showProjectMenu by remember { mutableStateOf(false) }
            // Shows "No project" when projectId is null or matches none of the listed projects.
            val currentProject = note.projectId?.let { projectId -> projects.firstOrNull { it.id == projectId } }
            Box {
                TextButton(onClick = { showProjectMenu = true }) {
                    Text("Move to: ${currentProject?.name ?: "No project"}")
                }
                DropdownMenu(expanded = showProjectMenu, onDismissRequest = { showProjectMenu = false }) {
                    projects.forEach { project ->
                        DropdownMenuItem(
                            text = { Text(project.name) },
                            onClick = {
                                onSave(note.copy(projectId = project.id, updatedAt = Clock.System.now()))
                                showProjectMenu = false
                            },
                        )
                    }
                }
            }
            // Commits first so the latest body and tags are recorded and saved before deletion is
            // requested.
            IconButton(onClick = {
                commitNow()
                onDeleteRequest()
            }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete note")
            }
        }
    }
}
