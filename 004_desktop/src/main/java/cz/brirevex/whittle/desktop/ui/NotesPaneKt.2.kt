package cz.brirevex.whittle.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.ui.focusOnOpen

@Composable
private fun moveRootLabel(rootLabel: String) {
    Text(rootLabel)
}

@Composable
private fun moveDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Zrušit") }
}

@Composable
private fun moveConfirmButton(onConfirm: (String) -> Unit, selectedState: MutableState<String>) {
    // The selection is read when clicked, not when composed, so the latest choice is sent.
    TextButton(onClick = { onConfirm(selectedState.value) }) { Text("Přesunout") }
}

@Composable
private fun moveFolderLabel(folder: String) {
    Text(folder)
}

@Composable
private fun renameTitleField(titleState: MutableState<String>) {
    val title = titleState.value
    val colors = transparentTextFieldColors()
    val modifier = Modifier.focusOnOpen()
    // The lambda is kept across recompositions and keeps the state instance from the first
    // composition, so callers must pass the same titleState each time.
    val onValueChange: (String) -> Unit = remember { { value -> titleState.value = value } }
    TextField(
        value = title,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        colors = colors
    )
}

@Composable
private fun renameDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Zrušit") }
}

@Composable
private fun renameConfirmButton(onConfirm: (String) -> Unit, titleState: MutableState<String>) {
    // Whitespace-only input disables the button, so the trimmed value sent on click is never
    // empty; "  Notes " confirms as "Notes".
    val confirmEnabled = titleState.value.isNotBlank()
    TextButton(
        onClick = { onConfirm(titleState.value.trim()) },
        enabled = confirmEnabled
    ) { Text("Přejmenovat") }
}

@Composable
private fun newFolderNameField(nameState: MutableState<String>) {
    val name = nameState.value
    val colors = transparentTextFieldColors()
    val modifier = Modifier.focusOnOpen()
    // The remembered lambda keeps the first nameState it saw, so callers must keep passing the
    // same state instance.
    val onValueChange: (String) -> Unit = remember { { value -> nameState.value = value } }
    TextField(
        value = name,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text("Název složky") },
        singleLine = true,
        colors = colors
    )
}

@Composable
private fun newFolderDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Zrušit") }
}

@Composable
private fun newFolderConfirmButton(onConfirm: (String) -> Unit, nameState: MutableState<String>) {
    val confirmEnabled = nameState.value.isNotBlank()
    TextButton(
        onClick = { onConfirm(nameState.value.trim()) },
        enabled = confirmEnabled
    ) { Text("Vytvořit") }
}
