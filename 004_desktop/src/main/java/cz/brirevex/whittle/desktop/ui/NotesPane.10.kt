package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.isMindMap
import cz.brirevex.whittle.ui.NoteTreeNode

private val TREE_FONT_SIZE = 15.sp

// One tree row: indented name only, no "(count)" suffix.
@Composable
private fun NoteListTreeRow(
    node: NoteTreeNode,
    depth: Int,
    selected: Boolean,
    onSelectPath: (String) -> Unit,
    notePath: String,
    note: Note?,
    onSave: (Note) -> Unit,
    projects: List<Note>,
    noProjectLabel: String,
) {
    // The unselected row stays transparent so the parent background shows through.
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent
    // Keyed on both the callback and the path, so the click lambda stays the same across
    // recompositions and is rebuilt only when either input changes.
    val onSelectPathRemembered = remember(onSelectPath, notePath) { { onSelectPath(notePath) } }
    // Menu state is per row and starts closed.
    var showProjectMenu by remember { mutableStateOf(false) }
    Box {
        // For example, depth 0 starts at 18dp and depth 2 at 42dp.
        Row(
            modifier = Modifier.fillMaxWidth().background(bg, RoundedCornerShape(6.dp))
                .clickable(onClick = onSelectPathRemembered)
                // Compact row: (depth*12 + 18)dp left start, growing per nesting step.
                .padding(start = (depth * 12 + 18).dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed-width icon slot; mind-map notes get the tree glyph.
            Icon(
                if (note?.isMindMap() == true) Icons.Filled.AccountTree else Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(5.dp))
            // Kept to one line with an ellipsis, so long names never wrap and change the row
            // height.
            Text(
                node.name,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = TREE_FONT_SIZE,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Dismissing only closes the menu and never saves.
        val dismissProjectMenu = { showProjectMenu = false }
        DropdownMenu(
            expanded = showProjectMenu,
            onDismissRequest = dismissProjectMenu,
        ) {
            // First entry clears the project, the rest assign one of the known projects.
            DropdownMenuItem(
                text = { Text(noProjectLabel) },
                onClick = {
                    showProjectMenu = false
                    if (note != null) onSave(note.copy(projectId = null))
                },
            )
            // Items follow the order of projects. An empty list leaves only the clear entry. With
            // a null note, every item still closes the menu but saves nothing.
            projects.forEach { project ->
                DropdownMenuItem(
                    text = { Text(project.title) },
                    onClick = {
                        showProjectMenu = false
                        if (note != null) onSave(note.copy(projectId = project.id))
                    },
                )
            }
        }
    }
}
