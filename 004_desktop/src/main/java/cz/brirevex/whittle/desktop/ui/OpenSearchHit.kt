package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.search.SearchHit
import cz.brirevex.whittle.ui.vault.VaultJump

/**
 * Open a search hit by pushing a [NavLocation] matching the hit's kind onto the
 * back stack, then closing the search overlay.
 */
internal fun openSearchHit(
    backStack: SnapshotStateList<NavLocation>,
    showSearch: MutableState<Boolean>,
    tasks: State<List<Task>>,
    editingTask: MutableState<Task?>,
    selectedRail: MutableState<RailView>,
    selectedNotePath: MutableState<String?>,
    selectedMapPath: MutableState<String?>,
        selectedProjectId: MutableState<String>,
    vaultJump: MutableState<VaultJump?>,
    hit: SearchHit,
) {
    when (hit) {
        is SearchHit.Task -> {
            // If the id is not in the current list, nothing is pushed and the search overlay stays
            // open.
            val task = tasks.value.firstOrNull { it.id == hit.taskId } ?: return
            // Going back from the task always leads to Projects, wherever search was opened.
            backStack.add(NavLocation.OpenTask(task = task, returnTo = NavLocation.Projects))
            editingTask.value = task
        }
        is SearchHit.Note -> {
            backStack.add(NavLocation.OpenNote(hit.relativePath))
            selectedNotePath.value = hit.relativePath
        }
        is SearchHit.Map -> {
            backStack.add(NavLocation.OpenMap(hit.relativePath))
            selectedMapPath.value = hit.relativePath
        }
        is SearchHit.Heading -> {
            // Heading and quote hits also switch the rail to Notes and set a jump to the hit's
            // offset.
            backStack.add(NavLocation.OpenNote(hit.relativePath))
            selectedRail.value = RailView.Notes
            selectedNotePath.value = hit.relativePath
            vaultJump.value = VaultJump(hit.relativePath, hit.startOffset)
        }
        is SearchHit.Quote -> {
            backStack.add(NavLocation.OpenNote(hit.relativePath))
            selectedRail.value = RailView.Notes
            selectedNotePath.value = hit.relativePath
            vaultJump.value = VaultJump(hit.relativePath, hit.startOffset)
        }
        is SearchHit.Tag -> {
            // Tag hits change no selection state.
            backStack.add(NavLocation.OpenTag(hit.tag))
        }
    }
    // Reached for every hit except an unknown task id.
    showSearch.value = false
}
