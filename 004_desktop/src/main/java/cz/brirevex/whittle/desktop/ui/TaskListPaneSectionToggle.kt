package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.ProjectId
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskId

@ExperimentalFoundationApi
private fun LazyListScope.taskSection(
    collapsedSections: SnapshotStateMap<String, Boolean>,
    label: String,
    tasks: List<Task>,
    projectsById: Map<ProjectId, Project>,
    selectedTaskId: TaskId?,
    onSelect: (TaskId) -> Unit,
) {
    // A missing entry counts as expanded, so every section starts open until toggled.
    val collapsed = collapsedSections[label] == true
    // The label is both the header key and the state key, so labels must be unique among sections.
    stickyHeader(key = "header:$label") {
        SectionHeader(
            label = label,
            count = tasks.size,
            collapsed = collapsed,
            // Reads the current state at click time and flips it.
            onToggle = { collapsedSections[label] = collapsedSections[label] != true },
        )
    }
    // A collapsed or empty section still shows its header and count; only rows are skipped.
    if (!collapsed && tasks.isNotEmpty()) {
        // Task keys must be unique across the whole list, headers included.
        items(
            items = tasks,
            key = { it.id.value },
        ) { task ->
            TaskRow(
                task = task,
                project = task.projectId?.let(projectsById::get),
                selected = selectedTaskId == task.id,
                onSelect = onSelect,
                modifier = Modifier,
            )
        }
    }
}
