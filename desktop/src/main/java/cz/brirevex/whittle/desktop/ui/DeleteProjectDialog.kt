/*
 * Shows a confirmation dialog where the user chooses how deleting a project should treat its
 * contents, then reports that choice to the caller as a DeleteProjectAction through onConfirm.
 * DeleteProjectDialog keeps the chosen option and the target project in remembered state.
 * OptionRow draws each radio choice, and ProjectTargetPicker appears only while the move option is
 * selected; it writes the chosen target back through onSelect. No deletion happens here: both
 * buttons only call the caller's callbacks, and closing the dialog is left to the caller.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.BorderStroke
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
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.delete_project_move_target
import cz.brirevex.whittle.desktop.resources.delete_project_option_cascade
import cz.brirevex.whittle.desktop.resources.delete_project_option_move
import cz.brirevex.whittle.desktop.resources.delete_project_option_unassign
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog for deleting a project. Shows three options:
 * 1. **Move to another project** – uses the selected target project.
 * 2. **Unassign**
 * 3. **Cascade delete**
 */
@Composable
fun DeleteProjectDialog(
    otherProjects: List<Project>,
    onDismiss: () -> Unit,
    onConfirm: (DeleteProjectAction) -> Unit,
) {
    // Move is preselected only when another project can receive the items; with an empty list the
    // dialog starts on unassign, because the move row is hidden. remember runs its initializer
    // once, so if otherProjects later changes, the first selection stays.
    var selectedOption by remember { mutableStateOf(if (otherProjects.isNotEmpty()) OptionKind.MOVE else OptionKind.UNASSIGN) }
    // The target defaults to the first other project, or null when the list is empty, so move
    // never starts without a destination if one exists.
    var targetProject by remember { mutableStateOf(otherProjects.firstOrNull()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val action = when (selectedOption) {
                    // If move is chosen but no target is set, confirming falls back to Unassign
                    // instead of sending a move with no destination. For example, an empty
                    // otherProjects leaves targetProject null, so the result is Unassign.
                    OptionKind.MOVE -> targetProject?.let { DeleteProjectAction.Move(it.id) } ?: DeleteProjectAction.Unassign
                    OptionKind.UNASSIGN -> DeleteProjectAction.Unassign
                    OptionKind.CASCADE -> DeleteProjectAction.Cascade
                }
                onConfirm(action)
            }) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Delete Project") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Option: Move to another project (only available if other projects exist)
                if (otherProjects.isNotEmpty()) {
                    // The move row and its picker are composed only when there is another project
                    // to move into.
                    OptionRow(
                        selected = selectedOption == OptionKind.MOVE,
                        label = stringResource(Res.string.delete_project_option_move),
                        onClick = { selectedOption = OptionKind.MOVE },
                    )
                    // Project target picker (visible only when Move is selected)
                    if (selectedOption == OptionKind.MOVE) {
                        // The start padding of 32dp lines the picker up under the move option's
                        // label, so it reads as belonging to that option.
                        Box(modifier = Modifier.padding(start = 32.dp, bottom = 4.dp)) {
                            ProjectTargetPicker(
                                projects = otherProjects,
                                selected = targetProject,
                                onSelect = { targetProject = it },
                            )
                        }
                    }
                }
                // Option: Unassign
                OptionRow(
                    selected = selectedOption == OptionKind.UNASSIGN,
                    label = stringResource(Res.string.delete_project_option_unassign),
                    onClick = { selectedOption = OptionKind.UNASSIGN },
                )
                // Option: Cascade delete
                OptionRow(
                    selected = selectedOption == OptionKind.CASCADE,
                    label = stringResource(Res.string.delete_project_option_cascade),
                    onClick = { selectedOption = OptionKind.CASCADE },
                )
            }
        },
    )
}

@Composable
private fun OptionRow(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // The whole row is clickable, so tapping the label selects the option too, using the same
    // callback as the radio button.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
        )
        Text(
            text = label,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
        )
    }
}

@Composable
private fun ProjectTargetPicker(
    projects: List<Project>,
    selected: Project?,
    onSelect: (Project) -> Unit,
) {
    // The open state belongs to the picker alone. Clicking the bordered row opens the menu, and
    // dismissing it or choosing an item closes it.
    var expanded by remember { mutableStateOf(false) }

    // The Box anchors the DropdownMenu to the bordered row, so the menu opens at the picker.
    Box {
        Row(
            modifier = Modifier
                .border(
                    border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
                    shape = RoundedCornerShape(6.dp),
                )
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the selected project's name, or a placeholder string resource when no project
            // is selected.
            Text(
                text = selected?.name ?: stringResource(Res.string.delete_project_move_target),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = MaterialTheme.typography.labelSmall.fontSize,
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Adds one item per project, in list order. Choosing an item reports that project
            // through onSelect and then closes the menu. Projects with the same name appear as
            // separate items.
            projects.forEach { project ->
                DropdownMenuItem(
                    text = { Text(text = project.name) },
                    onClick = {
                        onSelect(project)
                        expanded = false
                    },
                )
            }
        }
    }
}
