/*
 * Shows a modal dialog that asks how a folder's contents should be handled when the folder is
 * deleted, and reports the choice through onConfirm as a FolderDeleteAction. Three pieces of
 * remembered state drive it: which option is picked, which move target is picked, and whether the
 * target menu is open. They are read only when the delete button is pressed. The dialog has no
 * visibility flag of its own, so it stays on screen until the caller stops composing it from
 * onConfirm or onDismiss.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.action_cancel
import cz.brirevex.whittle.desktop.resources.action_delete
import cz.brirevex.whittle.desktop.resources.delete_folder_dialog_title
import cz.brirevex.whittle.desktop.resources.delete_folder_option_cascade
import cz.brirevex.whittle.desktop.resources.folder_root
import cz.brirevex.whittle.desktop.resources.move_note
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog shown when deleting a folder. Two options: move its contents
 * to another folder (default) or delete them together with the folder.
 */
@Composable
fun DeleteFolderDialog(
    moveTargetOptions: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (FolderDeleteAction) -> Unit,
) {
    // Held with remember, so the choice survives recomposition but starts again at MOVE each time
    // the dialog enters composition.
    var selectedOption by remember { mutableStateOf(FolderOptionKind.MOVE) }
    // An empty value is what the root menu item sets and is shown with the root label. Confirming
    // without opening the menu therefore yields Move("").
    var targetFolder by remember { mutableStateOf("") }
    // Only opens and closes the target menu. Changing options does not reset it.
    var expanded by remember { mutableStateOf(false) }
    // Resolved once and shared by the field and the first menu item, so both show the same label.
    val rootLabel = stringResource(Res.string.folder_root)

    // A click outside the dialog or a system dismiss calls onDismiss, the same as the cancel
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val action = when (selectedOption) {
                    // Uses whatever target is current. Switching to CASCADE and back keeps the
                    // earlier pick, because targetFolder is never cleared.
                    FolderOptionKind.MOVE -> FolderDeleteAction.Move(targetFolder)
                    // Carries no target, so any target picked earlier is ignored.
                    FolderOptionKind.CASCADE -> FolderDeleteAction.Cascade
                }
                onConfirm(action)
            }) { Text(stringResource(Res.string.action_delete)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
        },
        title = { Text(stringResource(Res.string.delete_folder_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Option 1: Move contents
                Row(
                    modifier = Modifier.clickable { selectedOption = FolderOptionKind.MOVE },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row's clickable and this onClick set the same value, so clicking either
                    // the label or the button selects the option.
                    RadioButton(
                        selected = selectedOption == FolderOptionKind.MOVE,
                        onClick = { selectedOption = FolderOptionKind.MOVE },
                    )
                    Text(
                        text = stringResource(Res.string.move_note),
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    )
                }
                // Only the picker is hidden when CASCADE is chosen. Its state is kept for when
                // MOVE is chosen again.
                if (selectedOption == FolderOptionKind.MOVE) {
                    // The Box anchors the DropdownMenu so it opens at the field. The start padding
                    // indents the field under its option.
                    Box(modifier = Modifier.padding(start = 32.dp, bottom = 4.dp), contentAlignment = Alignment.TopStart) {
                        Row(
                            modifier = Modifier
                                .border(0.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp))
                                .clickable { expanded = true }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // For example, after picking a folder named "Work" the field shows
                            // Work. After picking the root item it shows the root label again.
                            Text(
                                text = targetFolder.ifEmpty { rootLabel },
                                fontSize = MaterialTheme.typography.labelSmall.fontSize,
                            )
                        }
                        // Closing by a click outside only hides the menu and leaves the current
                        // target unchanged.
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                        ) {
                            // The root entry is always listed first, ahead of the caller's
                            // options.
                            DropdownMenuItem(
                                text = { Text(rootLabel) },
                                onClick = {
                                    targetFolder = ""
                                    expanded = false
                                },
                            )
                            // Lists the caller's names in their given order, without filtering or
                            // removing duplicates. An empty list leaves only the root entry.
                            moveTargetOptions.forEach { folder ->
                                DropdownMenuItem(
                                    text = { Text(folder) },
                                    onClick = {
                                        targetFolder = folder
                                        expanded = false
                                    },
                                )
                            }
                        }
                    }
                }
                // Option 2: Cascade delete
                Row(
                    modifier = Modifier.clickable { selectedOption = FolderOptionKind.CASCADE },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Like the first option, both the row and the button select CASCADE.
                    RadioButton(
                        selected = selectedOption == FolderOptionKind.CASCADE,
                        onClick = { selectedOption = FolderOptionKind.CASCADE },
                    )
                    Text(
                        text = stringResource(Res.string.delete_folder_option_cascade),
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    )
                }
            }
        },
    )
}
