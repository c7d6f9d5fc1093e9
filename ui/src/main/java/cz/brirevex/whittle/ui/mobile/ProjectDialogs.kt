/*
 * Compose dialogs for creating or editing a project's name and palette color, and for choosing how
 * a project is deleted. Each dialog holds its choices in remembered local state and passes a
 * result to the caller only when the confirm button is pressed; dismissing calls onDismiss with no
 * result. NewProjectDialog is just the edit dialog with no project given. The delete dialog keeps
 * a private radio option and turns it into a ProjectDeleteChoice only at confirm time.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.delete_project_option_cascade
import cz.brirevex.whittle.ui.resources.delete_project_option_move
import cz.brirevex.whittle.ui.resources.delete_project_option_unassign
import cz.brirevex.whittle.ui.resources.delete_project_title
import cz.brirevex.whittle.ui.resources.edit_project_title
import cz.brirevex.whittle.ui.resources.mindmap_create
import cz.brirevex.whittle.ui.resources.mindmap_save
import cz.brirevex.whittle.ui.resources.new_project_title
import cz.brirevex.whittle.ui.resources.project_color
import cz.brirevex.whittle.ui.resources.project_name
import cz.brirevex.whittle.ui.resources.tag_cancel
import cz.brirevex.whittle.ui.resources.tag_delete
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource

/**
 * Sixteen swatches, written as uppercase "#RRGGBB". The edit dialog compares them to the current
 * color ignoring case, and stores whichever swatch string was tapped.
 */
private val projectColors = listOf(
    "#E53935", "#D85A30", "#EF9F27", "#F2C94C",
    "#8BC34A", "#639922", "#26A69A", "#378ADD",
    "#4A5FC1", "#7E57C2", "#AB47BC", "#EC407A",
    "#795548", "#607D8B", "#546E7A", "#B0BEC5",
)

/** Parses a "#RRGGBB" hex string into a [Color], or null if it can't be parsed. */
private fun hexColor(hex: String): Color? = try {
    // Prepending "ff" makes the value a fully opaque ARGB long, so "#378ADD" becomes 0xFF378ADD.
    // Text that is not hex fails in toLong and returns null.
    Color(("ff" + hex.removePrefix("#")).toLong(16))
} catch (_: Throwable) {
    null
}

/**
 * A null projectToEdit means create mode: the title, the confirm label and the saved object are
 * all chosen from that null check.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
fun ProjectEditDialog(
    projectToEdit: Project?,
    onDismiss: () -> Unit,
    onSave: (Project) -> Unit
) {
    // The remember calls have no keys, so name and color are taken from projectToEdit only when
    // the dialog first enters composition. A different project passed in later does not reset the
    // fields.
    val nameDefault = projectToEdit?.name ?: ""
    var name by remember { mutableStateOf(nameDefault) }
    var color by remember {
        // An existing color is uppercased so that it matches a palette entry. A new project starts
        // on a random swatch. A stored color outside the palette highlights no swatch, but it is
        // kept unless the user taps one.
        mutableStateOf(projectToEdit?.color?.uppercase() ?: projectColors.random())
    }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the dialog appears, so the name field gets focus
    // immediately.
    LaunchedEffect(Unit) { focus.requestFocus() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (projectToEdit == null) Res.string.new_project_title else Res.string.edit_project_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(Res.string.project_name)) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                )
                Text(
                    stringResource(Res.string.project_color),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The 4dp padding sits between the border and the fill, so a selected swatch
                    // shows a ring with a gap around its color. An unparseable hex would fall back
                    // to gray.
                    projectColors.forEach { hex ->
                        val selected = hex.equals(color, ignoreCase = true)
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .border(
                                    width = if (selected) 2.dp else 0.dp,
                                    color = if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent,
                                    shape = CircleShape,
                                )
                                .padding(4.dp)
                                .background(hexColor(hex) ?: Color.Gray, CircleShape)
                                .clickable { color = hex }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    val saved = if (projectToEdit == null) {
                        // The confirm button is enabled only for a non-blank name, so the trimmed
                        // name here is never empty. A new project gets a fresh random UUID string
                        // as its id.
                        Project(
                            id = Uuid.random().toString(),
                            name = name.trim(),
                            color = color,
                        )
                    } else {
                        // copy keeps every other field of the edited project and changes only the
                        // name and the color.
                        projectToEdit.copy(name = name.trim(), color = color)
                    }
                    onSave(saved)
                }
            ) {
                Text(stringResource(if (projectToEdit == null) Res.string.mindmap_create else Res.string.mindmap_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.tag_cancel)) } }
    )
}

/**
 * Create-only entry point: onCreate receives the newly built Project.
 */
@Composable
fun NewProjectDialog(onDismiss: () -> Unit, onCreate: (Project) -> Unit) {
    ProjectEditDialog(projectToEdit = null, onDismiss = onDismiss, onSave = onCreate)
}

@Composable
fun ProjectDeleteDialog(
    otherProjects: List<Project>,
    onDismiss: () -> Unit,
    onConfirm: (ProjectDeleteChoice) -> Unit
) {
    // MOVE is the default only when there is another project to move to; otherwise UNASSIGN is the
    // default. target starts on the first other project, or null when the list is empty.
    var option by remember { mutableStateOf(if (otherProjects.isNotEmpty()) DeleteOption.MOVE else DeleteOption.UNASSIGN) }
    var target by remember { mutableStateOf(otherProjects.firstOrNull()) }
    var targetMenu by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.delete_project_title)) },
        text = {
            Column {
                // With no other projects the MOVE row and its picker are not shown, so only
                // UNASSIGN and CASCADE can be chosen.
                if (otherProjects.isNotEmpty()) {
                    OptionRow(
                        selected = option == DeleteOption.MOVE,
                        label = stringResource(Res.string.delete_project_option_move),
                        onClick = { option = DeleteOption.MOVE }
                    )
                    if (option == DeleteOption.MOVE) {
                        // The start padding indents the picker under its radio row.
                        Box(modifier = Modifier.padding(start = 48.dp, bottom = 4.dp)) {
                            // The button text is the current target's name, or empty if no target
                            // is set.
                            OutlinedButton(onClick = { targetMenu = true }) { Text(target?.name ?: "") }
                            // Picking an item sets the target and closes the menu in one click.
                            DropdownMenu(expanded = targetMenu, onDismissRequest = { targetMenu = false }) {
                                otherProjects.forEach { p ->
                                    DropdownMenuItem(
                                        text = { Text(p.name) },
                                        onClick = { target = p; targetMenu = false }
                                    )
                                }
                            }
                        }
                    }
                }
                OptionRow(
                    selected = option == DeleteOption.UNASSIGN,
                    label = stringResource(Res.string.delete_project_option_unassign),
                    onClick = { option = DeleteOption.UNASSIGN }
                )
                OptionRow(
                    selected = option == DeleteOption.CASCADE,
                    label = stringResource(Res.string.delete_project_option_cascade),
                    onClick = { option = DeleteOption.CASCADE }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(
                    when (option) {
                        // If MOVE is selected but no target is set, the result falls back to
                        // Unassign rather than a Move with no id.
                        DeleteOption.MOVE -> target?.let { ProjectDeleteChoice.Move(it.id) } ?: ProjectDeleteChoice.Unassign
                        DeleteOption.UNASSIGN -> ProjectDeleteChoice.Unassign
                        DeleteOption.CASCADE -> ProjectDeleteChoice.Cascade
                    }
                )
            }) { Text(stringResource(Res.string.tag_delete)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.tag_cancel)) } }
    )
}

/**
 * The row and the RadioButton share one onClick, so tapping either the label or the radio selects
 * the option.
 */
@Composable
private fun OptionRow(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}
