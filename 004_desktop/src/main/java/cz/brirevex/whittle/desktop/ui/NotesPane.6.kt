package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.Note
import kotlin.time.Clock

@Composable
private fun EditorIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled icon stays visible but dims to 35% alpha, and clickable(enabled = false) ignores
    // its clicks.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 1f else 0.35f)
    // The click target is just the 18dp icon, with no padding around it.
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint,
        modifier = Modifier
            .size(18.dp)
            .clickable(enabled = enabled, onClick = onClick),
    )
}

@Composable
private fun NewNoteButton(onClick: () -> Unit) {
    Button(onClick = onClick) {
        // The description is null because the "New note" text already labels the button.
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
private fun save(onSave: (Note) -> Unit, currentNote: MutableState<Note>, draft: NoteDraft) {
    // currentNote is never assigned here; only the copy handed to onSave carries the draft's body
    // and tags and a timestamp taken at the moment of saving.
    onSave(
        currentNote.value.copy(
            body = draft.body,
            tags = draft.tags,
            updatedAt = Clock.System.now(),
        )
    )
}
