/*
 * Adds one collapsible group of task rows to a lazy list: a sticky header with the group's label
 * and task count, then one row per task while the group is expanded. Collapse state lives in a
 * shared snapshot map keyed by label. The section reads that map when it is composed, and the
 * header's toggle flips it, so a toggle recomposes the list. Row clicks pass the task id to the
 * caller's onSelect.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task

/**
 * The opt-in covers stickyHeader. Each row's project is looked up in projectsById; a task with no
 * projectId, or with an id missing from the map, gets a null project.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.taskSection(
    collapsedSections: SnapshotStateMap<String, Boolean>,
    label: String,
    tasks: List<Task>,
    projectsById: Map<String, Project>,
    selectedTaskId: String?,
    onSelect: (String) -> Unit,
) {
    // A missing entry counts as expanded, so every section starts open until toggled.
    val collapsed = collapsedSections[label] == true
    // The label is both the header key and the state key, so labels must be unique among sections.
    stickyHeader(key = "header:$label") {
        SectionHeader(
            label = label,
            count = tasks.size,
            collapsed = collapsed,
            onToggle = sectionToggle(collapsedSections, label),
        )
    }
    // A collapsed or empty section still shows its header and count; only rows are skipped.
    if (!collapsed && tasks.isNotEmpty()) {
        // Task keys must be unique across the whole list, headers included.
        items(
            items = tasks,
            key = { it.id },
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

/** The section header's toggle: flips [label]'s collapsed state. */
internal fun sectionToggle(collapsedSections: SnapshotStateMap<String, Boolean>, label: String): () -> Unit =
    // Reads the current state at click time and flips it.
    { collapsedSections[label] = collapsedSections[label] != true }
