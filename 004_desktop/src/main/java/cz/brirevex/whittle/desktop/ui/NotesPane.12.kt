package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.move_note_target
import org.jetbrains.compose.resources.stringResource

// Content of the move-note dialog: a column with a label, a bordered row that opens
// a folder dropdown, and the dropdown itself.
@Composable
private fun MoveNoteDialogContent(
    selected: MutableState<String>,
    folderOptions: List<String>,
    rootLabel: String,
    expanded: MutableState<Boolean>,
) {
    Column {
        Text(
            stringResource(Res.string.move_note_target),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = MaterialTheme.typography.labelSmall.fontSize,
        )
        Spacer(Modifier.width(4.dp))
        // The Box hosts both the row and the DropdownMenu, so the menu is positioned against this
        // Box and opens at the row rather than elsewhere in the dialog.
        Box {
            // Border and clickable come before padding, so the outline and the click target both
            // cover the padded area.
            Row(
                modifier = Modifier
                    .border(
                        BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
                        RoundedCornerShape(6.dp),
                    )
                    .clickable { setMoveNoteDialogExpanded(expanded, true) }
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .fillMaxWidth(),
            ) {
                // An empty selection is shown as rootLabel.
                Text(
                    text = moveNoteDialogSelectedText(selected).ifEmpty { rootLabel },
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
            // Only the row click sets expanded to true; dismissing the menu resets it to false.
            DropdownMenu(
                expanded = isMoveNoteDialogExpanded(expanded),
                onDismissRequest = { setMoveNoteDialogExpanded(expanded, false) },
            ) {
                moveNoteDialogMenuItems(folderOptions, rootLabel, selected, expanded)
            }
        }
    }
}
