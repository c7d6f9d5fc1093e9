/*
 * Builds a desktop Compose dialog that collects a title, a folder and, optionally, a project for a
 * new note, then passes them to onCreate. Its state lives in remembered variables seeded from the
 * request. The folder row switches between a dropdown of existing paths and a text field for
 * typing a new path, and the folder that is used comes from whichever mode is active. Confirming
 * trims the title and uses a resource default when it is blank, while Cancel or dismissing calls
 * onDismiss. Private helpers draw the small field labels and the bordered clickable pickers.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.folder_root
import cz.brirevex.whittle.desktop.resources.new_note_default_title
import cz.brirevex.whittle.desktop.resources.note_field_folder
import cz.brirevex.whittle.desktop.resources.note_field_project
import cz.brirevex.whittle.desktop.resources.note_field_title
import cz.brirevex.whittle.desktop.resources.project_none
import cz.brirevex.whittle.ui.NewNoteRequest
import cz.brirevex.whittle.ui.cleanFolderPath
import cz.brirevex.whittle.ui.focusOnOpen
import org.jetbrains.compose.resources.stringResource

/** Dialog for creating a new note: title, folder and optionally a project. */
@Composable
fun NewNoteDialog(
    request: NewNoteRequest,
    folderOptions: List<String>,
    projects: List<Project>,
    onDismiss: () -> Unit,
    onCreate: (title: String, folder: String, projectId: String?) -> Unit,
    /** Whether the project picker is shown. */
    showProjects: Boolean = true,
) {
    // stringResource is composable, so these labels are resolved here during composition rather
    // than inside onClick lambdas. fallbackTitle serves both as the title field's placeholder and
    // as the title sent when the input is blank.
    val rootFolderLabel = stringResource(Res.string.folder_root)
    val projectNoneLabel = stringResource(Res.string.project_none)
    val fallbackTitle = stringResource(Res.string.new_note_default_title)

    // remember has no keys, so request.folder and request.projectId seed the state only on first
    // composition; a different request arriving while the dialog stays composed does not reset the
    // selections.
    var titleInput by remember { mutableStateOf("") }
    var selectedFolder by remember { mutableStateOf(request.folder) }
    // non-null = creating a folder instead of picking one; the text is the path being built
    var newFolderPath by remember { mutableStateOf<String?>(null) }
    var selectedProjectId by remember { mutableStateOf(request.projectId) }
    var folderMenuOpen by remember { mutableStateOf(false) }
    var projectMenuOpen by remember { mutableStateOf(false) }

    // Recomputed on every recomposition. In new-folder mode the typed text goes through
    // cleanFolderPath; otherwise the picked folder is used. An empty string stands for the root
    // throughout this dialog.
    val folder = newFolderPath?.let(::cleanFolderPath) ?: selectedFolder

    // On confirm, a title of "  " becomes fallbackTitle and " Draft " becomes "Draft". The folder
    // and project id are the values from the latest composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val title = titleInput.trim().ifEmpty { fallbackTitle }
                onCreate(title, folder, selectedProjectId)
            }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New note") },
        text = {
            Column {
                FieldLabel(stringResource(Res.string.note_field_title))
                // Holds the raw text; trimming and the fallback happen only on confirm.
                TextField(
                    value = titleInput,
                    onValueChange = { titleInput = it },
                    // autofocus: type the title first
                    modifier = Modifier.fillMaxWidth().focusOnOpen(),
                    placeholder = { Text(fallbackTitle) },
                    colors = transparentTextFieldColors(),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))

                FieldLabel(stringResource(Res.string.note_field_folder))
                // A non-null newFolderPath, even an empty one, selects typing mode, so an empty
                // string here still shows the text field rather than the picker.
                if (newFolderPath != null) {
                    // new folder mode: type the path (deeper = type a slash)
                    Row {
                        // orEmpty is needed because a delegated var cannot be smart-cast, even
                        // though it is non-null in this branch.
                        TextField(
                            value = newFolderPath.orEmpty(),
                            onValueChange = { newFolderPath = it },
                            modifier = Modifier.weight(1f).focusOnOpen(),
                            placeholder = { Text("folder/subfolder") },
                            colors = transparentTextFieldColors(),
                            singleLine = true,
                        )
                        // Setting null discards the typed path. selectedFolder was never changed,
                        // so the picker shows the previous choice again.
                        TextButton(onClick = { newFolderPath = null }) { Text("cancel") }
                    }
                } else {
                    Box {
                        // An empty selection shows the root label instead of a blank box.
                        Picker(label = selectedFolder.ifEmpty { rootFolderLabel }) { folderMenuOpen = true }
                        DropdownMenu(expanded = folderMenuOpen, onDismissRequest = { folderMenuOpen = false }) {
                            // Choosing root stores the empty string, the same value the label
                            // fallback above and the new-folder prefix below test for.
                            DropdownMenuItem(
                                text = { Text(rootFolderLabel) },
                                onClick = { selectedFolder = ""; folderMenuOpen = false },
                            )
                            // Options are listed in the given order with no sorting or
                            // de-duplication, so a duplicate path appears twice.
                            folderOptions.forEach { path ->
                                DropdownMenuItem(
                                    text = { Text(path) },
                                    onClick = { selectedFolder = path; folderMenuOpen = false },
                                )
                            }
                            // With "work" selected, the new-folder entry below starts the text as
                            // "work/", so typing "ideas" yields "work/ideas". At the root it
                            // starts empty.
                            HorizontalDivider()
                            // starts under the selected folder, so a new folder while inside one nests it there
                            DropdownMenuItem(
                                text = { Text("new folder…") },
                                onClick = {
                                    newFolderPath = if (selectedFolder.isEmpty()) "" else "$selectedFolder/"
                                    folderMenuOpen = false
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))

                // When hidden, selectedProjectId still keeps request.projectId and is still passed
                // to onCreate.
                if (showProjects) {
                    FieldLabel(stringResource(Res.string.note_field_project))
                    Box {
                        // If the id is null or matches no listed project, the none label is shown,
                        // although that id is still what confirm sends.
                        val projectLabel = projects.firstOrNull { it.id == selectedProjectId }?.name
                            ?: projectNoneLabel
                        Picker(projectLabel) { projectMenuOpen = true }
                        DropdownMenu(expanded = projectMenuOpen, onDismissRequest = { projectMenuOpen = false }) {
                            // Choosing the none entry sends a null projectId to onCreate.
                            DropdownMenuItem(
                                text = { Text(projectNoneLabel) },
                                onClick = { selectedProjectId = null; projectMenuOpen = false },
                            )
                            projects.forEach { project ->
                                DropdownMenuItem(
                                    text = { Text(project.name) },
                                    onClick = { selectedProjectId = project.id; projectMenuOpen = false },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Small caption above each field, drawn in the muted onSurfaceVariant colour with a 4 dp gap
 * below.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 4.dp),
        fontSize = MaterialTheme.typography.labelSmall.fontSize,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Padding comes after border and clickable, so the outline and the click target both include the
 * padded area around the label.
 */
@Composable
private fun Picker(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = MaterialTheme.typography.bodySmall.fontSize)
        Spacer(Modifier.width(4.dp))
    }
}

/** Colours of a text field that draws neither a container nor an indicator line of its own. */
@Composable
internal fun transparentTextFieldColors(): TextFieldColors =
    TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )
