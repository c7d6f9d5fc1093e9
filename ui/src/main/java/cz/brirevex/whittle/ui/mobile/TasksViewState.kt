package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Holder for Tasks-screen UI state.
 */
internal class TasksViewState {
    /**
     * Each property is Compose snapshot state, so assigning a new value recomposes readers. The
     * screen opens on TODAY with no tag or project filter.
     */
    var filter: TaskSmartFilter by mutableStateOf(TaskSmartFilter.TODAY)
    var showFilterPanel: Boolean by mutableStateOf(false)
    /** Active tag filters. Empty = no tag filtering. */
    var selectedTags: Set<String> by mutableStateOf(emptySet())
    /**
     * Project filter. `null` = no project filter.
     */
    var selectedProjectId: String? by mutableStateOf(null)
    /**
     * Sections the user has collapsed.
     */
    internal val collapsedSections: SnapshotStateMap<TaskSection, Boolean> = mutableStateMapOf()
}
