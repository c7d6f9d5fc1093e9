package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Folder items call the same two helpers as the root entry, in the same order.
 */
private fun selectFolder(
    folder: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    MoveNoteDialogLambda5(selected, folder)
    MoveNoteDialogLambda2(expanded, false)
}

@Composable
private fun ColumnScope.MoveNoteDialogLambda8_0_0_3(
    folderOptions: List<String>,
    rootLabel: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // The root entry passes an empty string, not rootLabel; rootLabel is only display text.
    DropdownMenuItem(text = { MoveNoteDialogLambda8_0_0_3_0(rootLabel) }, onClick = {
        MoveNoteDialogLambda5(selected, "")
        MoveNoteDialogLambda2(expanded, false)
    }, leadingIcon = null, trailingIcon = null, enabled = true)
    for (folder in folderOptions) {
        // Only folder is a remember key, so each cached click handler keeps the selected and
        // expanded states it was first created with.
        val onClick =
            remember(
                folder
            ) {
                {
                    selectFolder(
                        folder,
                        selected,
                        expanded
                    )
                }
            }
        DropdownMenuItem(text = { MoveNoteDialogLambda8_0_0_3_2_0(folder) }, onClick = onClick, leadingIcon = null, trailingIcon = null, enabled = true)
    }
}
