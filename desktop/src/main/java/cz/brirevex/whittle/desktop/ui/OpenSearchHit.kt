/*
 * Turns a chosen search hit into navigation by pushing a NavLocation for the hit's target onto the
 * back stack, setting the selection states for that view, and finally closing the search overlay.
 * Task hits are looked up in the current task list and open the task's project with that task
 * being edited.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.search.SearchHit
import cz.brirevex.whittle.ui.search.SearchKind
import cz.brirevex.whittle.ui.search.SearchTarget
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
    when (val target = hit.target) {
        is SearchTarget.TaskTarget -> {
            // If no task has this id, the function returns early, so nothing is pushed and the
            // overlay stays open.
            val task = tasks.value.firstOrNull { it.id == target.id } ?: return
            backStack.add(NavLocation(RailView.PROJECTS, notePath = null, mapPath = null, projectId = task.projectId))
            // Unlike the other branches, this one leaves selectedRail and selectedProjectId as
            // they are, and only the pushed location carries the project.
            editingTask.value = task
        }
        is SearchTarget.NoteTarget -> if (hit.kind == SearchKind.MAP) {
            // A note target of kind MAP opens as a map, so its path goes into mapPath and notePath
            // stays null.
            backStack.add(NavLocation(RailView.NOTES, notePath = null, mapPath = target.path, projectId = null))
            selectedRail.value = RailView.NOTES
            selectedMapPath.value = target.path
        } else {
            // Note hits switch the rail to Notes and open the note there.
            backStack.add(NavLocation(RailView.NOTES, notePath = target.path, mapPath = null, projectId = null))
            selectedRail.value = RailView.NOTES
            selectedNotePath.value = target.path
        }
        is SearchTarget.ProjectTarget -> {
            backStack.add(NavLocation(RailView.PROJECTS, notePath = null, mapPath = null, projectId = target.id))
            selectedRail.value = RailView.PROJECTS
            selectedProjectId.value = target.id
        }
        is SearchTarget.VaultNoteTarget -> {
            // A vault note is opened by the vault rail through the jump.
            backStack.add(NavLocation(RailView.VAULT, notePath = null, mapPath = null, projectId = null))
            selectedRail.value = RailView.VAULT
            // The pushed location carries no path or id, so the vault and note ids travel only
            // through this jump state.
            vaultJump.value = VaultJump(target.vaultId, target.noteId)
        }
    }
    // Every branch reaches this line except the early return for a missing task.
    showSearch.value = false
}
