package cz.brirevex.whittle.ui.mindmap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Task
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.LinkOnly
import cz.brirevex.whittle.core.model.MIND_MAP_TYPE
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.core.model.linkOnly
import cz.brirevex.whittle.core.model.stripWikilinks
import cz.brirevex.whittle.ui.NewNotePlan
import cz.brirevex.whittle.ui.planNewNote
import kotlin.time.Instant

/** Default folder that new mind maps are created in. */
const val MIND_MAPS_FOLDER = "Mind maps"

/** Frontmatter key holding a mind map's layout. */
internal const val MIND_MAP_LAYOUT_KEY = "layout"

/** Value of [MIND_MAP_LAYOUT_KEY] selecting the horizontal layout. */
internal const val MIND_MAP_LAYOUT_HORIZONTAL = "horizontal"

private val TaskTint = Color(0xFFD85A30)
private val NoteTint = Color(0xFF1D9E75)

/**
 * Plans the creation of a new mind map note: the standard [planNewNote] plan for [title] in
 * [folder] (optionally within [projectId]), with a `type: mindmap` frontmatter tag.
 */
fun planNewMindMap(
    title: String,
    notes: List<Note>,
    folders: List<Folder>,
    now: Instant,
    projectId: String? = null,
    folder: String = MIND_MAPS_FOLDER,
): NewNotePlan {
    val base = planNewNote(title, folder, projectId, notes, folders, now)
    // Replaces the frontmatter map outright rather than merging, so the planned note carries only
    // the `type: mindmap` key whatever the base plan held.
    val note = base.note.copy(
        frontmatter = mapOf("type" to MIND_MAP_TYPE),
    )
    // Missing folders from the base plan are passed through, so the caller can create the target
    // folder before writing the note.
    return NewNotePlan(note, base.missingFolders)
}

/**
 * Resolves a node's text to what it REFERENCES. A node whose whole text is a task `[[task:id|label]]`
 * becomes a [MindMapNodeKind.TaskRef] (shown via the live [Task]); `[[Note Title]]` becomes a
 * [MindMapNodeKind.NoteRef]; anything else is a plain [MindMapNodeKind.Idea].
 */
fun resolveMindMapNode(text: String, tasks: List<Task>, notes: List<Note>): MindMapNodeKind =
    when (val parsed = linkOnly(text)) {
        is LinkOnly.ToTask -> MindMapNodeKind.TaskRef(
            taskId = parsed.taskId,
            label = parsed.label,
            task = tasks.firstOrNull { it.id == parsed.taskId },
        )
        is LinkOnly.ToNote -> MindMapNodeKind.NoteRef(
            target = parsed.target,
            label = parsed.label,
            note = findNoteByTitle(notes, parsed.target),
        )
        // Any text that is not exactly one link lands here unchanged, including text with embedded
        // links; those are stripped only when the label is shown.
        null -> MindMapNodeKind.Idea(text = text)
    }

/** The note titled [title] (case-insensitive, trimmed), or null if none. */
fun findNoteByTitle(notes: List<Note>, title: String): Note? {
    // Both sides are trimmed and lowercased, so " Ideas " finds a note titled "ideas". When
    // several titles match, the first in list order wins.
    val wanted = title.trim().lowercase()
    return notes.firstOrNull { it.title.trim().lowercase() == wanted }
}

/** A node's display text: a plain idea's body, a task/note-reference's resolved title, or blank for the centre. */
fun MindMapNodeKind.label(emptyLabel: String): String = when (this) {
    // The centre ignores emptyLabel and is always blank.
    MindMapNodeKind.Center -> ""
    is MindMapNodeKind.Idea -> stripWikilinks(text).ifBlank { emptyLabel }
    is MindMapNodeKind.TaskRef -> task?.title ?: label ?: taskId
    is MindMapNodeKind.NoteRef -> label ?: target
}

/** Background + content colour for a node, distinguishing idea / task / note / centre. */
@Composable
fun mindMapNodeColors(kind: MindMapNodeKind): Pair<Color, Color> {
    // Tinted backgrounds use 24% alpha composited over the surface, giving an opaque colour that
    // stays readable with onSurface text in light and dark schemes.
    val scheme = MaterialTheme.colorScheme
    return when (kind) {
        MindMapNodeKind.Center -> scheme.primary to scheme.onPrimary
        is MindMapNodeKind.Idea -> scheme.surfaceVariant to scheme.onSurface
        is MindMapNodeKind.TaskRef -> TaskTint.copy(alpha = 0.24f).compositeOver(scheme.surface) to scheme.onSurface
        is MindMapNodeKind.NoteRef -> NoteTint.copy(alpha = 0.24f).compositeOver(scheme.surface) to scheme.onSurface
    }
}

/**
 * The notes linked to a task: those whose linked task ids contain [taskId], mind maps first
 * then alphabetical. Pure — derived from the already-loaded notes.
 */
fun notesLinkingTask(taskId: String, notes: List<Note>): List<Note> =
    notes
        .filter { it.linkedTaskIds.contains(taskId) }
        .sortedWith(compareBy({ !it.isMindMap }, { it.title.lowercase() }))

/**
 * Picker for inserting a `[[…]]` link to a note or an open task. Notes and tasks are filtered by a
 * single title query, most recently updated first, at most 15 of each; a note row picks `[[Title]]`,
 * a task row `[[task:id|title]]`.
 */
@Composable
fun MindMapLinkPickerDialog(
    notes: List<Note>,
    tasks: List<Task>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the dialog opens, not again on the
    // recompositions each keystroke triggers.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // An empty or all-space query matches everything, so the picker opens showing the 15 most
    // recently updated notes and open tasks.
    val needle = query.trim().lowercase()
    val noteHits = notes
        .filter { needle.isEmpty() || it.title.lowercase().contains(needle) }
        .sortedByDescending { it.updatedAt }
        .take(15)
    val taskHits = tasks
        .filter {
            // Done and cancelled tasks are never offered. Notes have no status filter.
            it.status != TaskStatus.DONE && it.status != TaskStatus.CANCELLED &&
                (needle.isEmpty() || it.title.lowercase().contains(needle))
        }
        .sortedByDescending { it.updatedAt }
        .take(15)

    AlertDialog(
        onDismissRequest = onDismiss,
        // The list sits right below the search field; its capped height keeps a growing result
        // set from resizing the dialog.
        title = { Text("Link to task or note") },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    placeholder = { Text("Title…") },
                    singleLine = true,
                )
                Spacer(Modifier.size(8.dp))
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // The "n:" and "t:" prefixes keep note and task keys distinct in one list,
                    // since LazyColumn rejects duplicate keys and a note path could equal a task
                    // id.
                    items(noteHits, key = { "n:${it.path}" }) { note ->
                        PickerRow(icon = Icons.AutoMirrored.Filled.StickyNote2, label = note.title, onClick = { onPick("[[${note.title}]]") })
                    }
                    items(taskHits, key = { "t:${it.id}" }) { task ->
                        PickerRow(icon = Icons.Filled.Task, label = task.title, onClick = { onPick("[[task:${task.id}|${task.title}]]") })
                    }
                    // Shown only when both lists are empty, so the list never renders blank.
                    if (noteHits.isEmpty() && taskHits.isEmpty()) {
                        item { Text("No matches.", modifier = Modifier.padding(8.dp)) }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun PickerRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the adjacent label text already describes the row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        // One ellipsized line keeps every row the same height inside the capped list.
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
