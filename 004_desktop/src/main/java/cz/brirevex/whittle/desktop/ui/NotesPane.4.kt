package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.folder_name_label
import cz.brirevex.whittle.desktop.resources.folder_root
import cz.brirevex.whittle.desktop.resources.move_note_dialog_cancel
import cz.brirevex.whittle.desktop.resources.move_note_dialog_confirm
import cz.brirevex.whittle.desktop.resources.move_note_dialog_title
import cz.brirevex.whittle.desktop.resources.rename_note_cancel
import cz.brirevex.whittle.desktop.resources.rename_note_dialog_title
import cz.brirevex.whittle.desktop.resources.rename_note_save
import org.jetbrains.compose.resources.stringResource

@Composable
private fun RenameNoteDialog(
    initialTitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initialTitle is read only on first composition. A later change to it
    // does not reset the field while the dialog stays composed.
    var newTitle by remember { mutableStateOf(initialTitle) }
    // Confirm is disabled only for blank input. The text is passed on untrimmed, so leading or
    // trailing spaces reach onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.rename_note_dialog_title)) },
        text = {
            OutlinedTextField(
                value = newTitle,
                onValueChange = { newTitle = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.folder_name_label)) },
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(newTitle) },
                enabled = newTitle.isNotBlank(),
            ) { Text(stringResource(Res.string.rename_note_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.rename_note_cancel))
            }
        },
    )
}

/**
 * A small dropdown dialog that lists existing note folders and an empty option
 * representing the notes-root (moving a note to the top level).
 */
@Composable
private fun MoveNoteDialog(
    folderOptions: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Read once so the field and the root menu item show the same label.
    val rootLabel = stringResource(Res.string.folder_root)

    var expanded by remember { mutableStateOf(false) }
    // Empty string stands for the notes root. It is also what onConfirm receives if the user
    // confirms without picking anything, since the confirm button is never disabled.
    var selectedFolder by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.move_note_dialog_title)) },
        text = {
            Box {
                // The field only displays the current choice. With readOnly set, the no-op
                // onValueChange keeps typing from changing selectedFolder.
                OutlinedTextField(
                    value = if (selectedFolder.isEmpty()) rootLabel else selectedFolder,
                    onValueChange = { /* read-only selection */ },
                    readOnly = true,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(rootLabel) },
                        onClick = { selectedFolder = ""; expanded = false },
                    )
                    // A folder equal to "" would look like the root choice to onConfirm. Duplicate
                    // names show as separate items that select the same value.
                    folderOptions.forEach { folder ->
                        DropdownMenuItem(
                            text = { Text(folder) },
                            onClick = { selectedFolder = folder; expanded = false },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedFolder) }) {
                Text(stringResource(Res.string.move_note_dialog_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.move_note_dialog_cancel))
            }
        },
    )
}
