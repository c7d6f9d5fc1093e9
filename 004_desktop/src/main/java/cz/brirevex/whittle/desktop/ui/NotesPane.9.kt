package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.isMindMap
import kotlin.time.Clock

/**
 * Položky kontextového menu noty. Move-out se přidá jen v režimu vaultu, Move-to-vault jen
 * při zadaném onMoveToVault; Přiřadit projekt jen v běžném režimu.
 */
private fun noteContextMenuItems(
    renameLabel: String,
    moveLabel: String,
    vaultMode: VaultPaneMode?,
    assignProjectLabel: String,
    deleteLabel: String,
    onMoveToVault: ((String) -> Unit)?,
    note: Note?,
    onRenameRequest: (Note) -> Unit,
    onMoveRequest: (Note) -> Unit,
    showProjectMenu: MutableState<Boolean>,
    onDeleteRequest: (String) -> Unit,
    notePath: String,
    moveToVaultLabel: String,
    moveOutLabel: String,
): List<ContextMenuItem> {
    // Mind mapy přenos do vaultu nepodporují.
    val allowVault = note != null && !isMindMap(note)
    // listOfNotNull drops the null entries, so the menu keeps this order: rename, move, assign
    // project (outside vault mode), delete, move to vault, move out. Rename and move do nothing
    // when note is null, while delete still acts on notePath.
    return listOfNotNull(
        ContextMenuItem(renameLabel) { note?.let(onRenameRequest) },
        ContextMenuItem(moveLabel) { note?.let(onMoveRequest) },
        if (vaultMode == null) ContextMenuItem(assignProjectLabel) { showProjectMenu.value = true } else null,
        ContextMenuItem(deleteLabel) { onDeleteRequest(notePath) },
        if (allowVault) onMoveToVault?.let { f -> ContextMenuItem(moveToVaultLabel) { f(notePath) } } else null,
        vaultMode?.let { mode -> ContextMenuItem(moveOutLabel) { mode.onMoveOut(notePath) } },
    )
}

/**
 * Lists a "no project" entry first, then one entry per project in list order. Every choice closes
 * the menu, even when note is null.
 */
@Composable
private fun ColumnScope.NoteProjectMenuItems(
    note: Note?,
    onSave: (Note) -> Unit,
    showProjectMenu: MutableState<Boolean>,
    projects: List<Project>,
    noProjectLabel: String,
) {
    // Click lambdas are remembered and keyed on everything they capture, so a new note or callback
    // rebuilds them.
    DropdownMenuItem(
        text = { Text(noProjectLabel) },
        onClick = remember(note, onSave, showProjectMenu) {
            {
                // Clearing the project still refreshes updatedAt.
                note?.let { onSave(it.copy(projectId = null, updatedAt = Clock.System.now())) }
                showProjectMenu.value = false
            }
        },
    )
    projects.forEach { project ->
        DropdownMenuItem(
            text = { Text(project.name) },
            onClick = remember(note, onSave, project, showProjectMenu) {
                {
                    note?.let { onSave(it.copy(projectId = project.id, updatedAt = Clock.System.now())) }
                    showProjectMenu.value = false
                }
            },
        )
    }
}
