/*
 * Compose dialogs for typing one value and for picking one item from a list. TextInputDialog keeps
 * its own text state and reports the trimmed value through onConfirm. ProjectPickerDialog and
 * FolderPickerDialog build their rows from ProjectChoice inside the private ChoiceDialog, which
 * supplies the title, a height cap with scrolling, and Cancel. No dialog closes itself:
 * dismissing, confirming and picking only call the given lambdas, so the caller must stop showing
 * the dialog in response.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.cancel
import cz.brirevex.whittle.ui.resources.no_project
import org.jetbrains.compose.resources.stringResource

/** One text field; confirm stays disabled while it is blank and hands over the trimmed text. */
@Composable
internal fun TextInputDialog(
    title: String,
    fieldLabel: String,
    initialValue: String = "",
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember keeps the typed text across recompositions, and initialValue is read only when the
    // dialog first composes. A later change to that argument therefore does not reset the field.
    var text by remember { mutableStateOf(initialValue) }
    // The requester is remembered so the same instance is attached to the field below.
    // LaunchedEffect(Unit) runs once on entering composition, so focus is asked for only when the
    // dialog opens.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The IME Done action and the confirm button apply the same blank check and trim. For example,
    // "  ab " confirms as "ab", while "   " can be confirmed by neither path.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(fieldLabel) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (text.isNotBlank()) onConfirm(text.trim()) }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
            )
        },
        confirmButton = {
            TextButton(enabled = text.isNotBlank(), onClick = { onConfirm(text.trim()) }) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}

/** Picks a project for the note; the first row, "no project", picks `null`. */
@Composable
internal fun ProjectPickerDialog(
    title: String,
    projects: List<Project>,
    currentProjectId: String?,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    // The no-project row always comes first and is marked when currentProjectId is null. An id
    // that matches no project marks no row at all.
    ChoiceDialog(title, onDismiss) {
        ProjectChoice(
            name = stringResource(Res.string.no_project),
            isCurrent = currentProjectId == null,
            onClick = { onPick(null) },
        )
        // Projects are listed in the order given, with no sorting.
        for (project in projects) {
            ProjectChoice(
                name = project.name,
                isCurrent = project.id == currentProjectId,
                onClick = { onPick(project.id) },
            )
        }
    }
}

/** Picks a target folder; `""` is the root, which is always offered first and shown as "/". */
@Composable
internal fun FolderPickerDialog(
    title: String,
    folders: List<String>,
    currentFolder: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    ChoiceDialog(title, onDismiss) {
        // Prepending the root and then calling distinct keeps "/" first and drops repeats. For
        // folders ["", "A", "A"] the rows are "/" and "A".
        for (folder in (listOf("") + folders).distinct()) {
            // Folder rows reuse the project row. A currentFolder that is not in the list leaves
            // every radio button unmarked.
            ProjectChoice(
                name = folder.ifEmpty { "/" },
                isCurrent = folder == currentFolder,
                onClick = { onPick(folder) },
            )
        }
    }
}

/** One row of a pick-from-list: a radio button marking the current choice, then the name. */
@Composable
internal fun ProjectChoice(name: String, isCurrent: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, and the radio button is given the same onClick, so tapping
    // either one picks the item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isCurrent, onClick = onClick)
        // Long names are cut to a single line with an ellipsis.
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A dialog holding a scrollable list of choices; picking one is the confirm, so only Cancel shows. */
@Composable
private fun ChoiceDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // confirmButton is an empty slot because picking a row is the confirm. The list is capped at
    // 400 dp and scrolls inside the dialog beyond that height.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) { content() }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}
