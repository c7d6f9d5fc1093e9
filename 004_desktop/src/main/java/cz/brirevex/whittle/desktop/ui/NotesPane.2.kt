package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.new_note_default_title
import org.jetbrains.compose.resources.stringResource

// Note-creation menu button: a circular add icon that opens a dropdown with the
// create-note, create-folder and create-map actions.
@Composable
private fun NoteCreateMenuButton(
    iconSize: Dp = 16.dp,
    onCreateNote: () -> Unit,
    onCreateFolder: () -> Unit,
    onCreateMap: (() -> Unit)? = null,
) {
    // The state object is kept, not only its delegate, so the same holder can be passed to the
    // menu items. A write made there reaches this menu.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // This one label serves as both the icon's content description and a menu item label.
    val newNoteLabel = stringResource(Res.string.new_note_default_title)

    Box(contentAlignment = Alignment.TopStart) {
        // The hit area is the icon plus 12dp, so a 16dp icon gets a 28dp circle. Clipping before
        // clickable keeps the press feedback round.
        Box(
            modifier = Modifier
                .size(iconSize + 12.dp)
                .clip(CircleShape)
                .clickable { expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = newNoteLabel,
                modifier = Modifier.size(iconSize),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // Dropdown anchored to the add button.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The items get the dropdown's own scope and the shared expanded state.
            NoteCreateMenuItems(
                onCreateNote = onCreateNote,
                onCreateMap = onCreateMap,
                onCreateFolder = onCreateFolder,
                newNoteLabel = newNoteLabel,
                expanded = expandedState,
                scope = this,
            )
        }
    }
}
