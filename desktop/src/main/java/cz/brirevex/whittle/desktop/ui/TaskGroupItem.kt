/*
 * Works as the content of one lazy list item: it takes the group at the given index, reads whether
 * that group is collapsed from the shared snapshot map, and builds a toggle callback for it. It
 * then resolves the header color and hands the group, the full task list and every callback to
 * TaskGroup. The collapse map is shared by all items, so the keys of that map tie them together.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.TaskRowState
import kotlinx.datetime.LocalDate

/**
 * Lazy list item content that renders one labelled task group, falling back to the
 * theme's onSurfaceVariant color when the group has no color of its own.
 */
internal class TaskGroupItem(
    private val groups: List<Triple<String, List<Task>, Color?>>,
    private val tasks: List<Task>,
    private val projects: List<Project>,
    private val today: LocalDate,
    private val showCompleted: Boolean,
    private val collapsedSections: SnapshotStateMap<String, Boolean>,
    private val onToggle: (Task) -> Unit,
    private val onCheckAll: (List<Task>) -> Unit,
    private val onUncheckAll: (List<Task>) -> Unit,
    private val onEditTask: (Task) -> Unit,
    private val onAddSubtask: (Task) -> Unit,
    private val onDeleteTaskRequest: (Task) -> Unit,
    private val onAssignProjectTask: (Task, Project?) -> Unit,
    private val onOpenNote: (String) -> Unit,
    private val rowState: TaskRowState,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly wherever an
     * item content lambda taking a scope and an index is expected.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within groups. The label also keys the collapse state, so groups with
        // equal labels collapse together.
        val (label, groupTasks, sectionColor) = groups[index]
        // A label missing from the map reads as null, and null == true is false, so new groups
        // start expanded.
        val collapsed = collapsedSections[label] == true
        // Keyed on the label, so the same callback survives recompositions and is rebuilt only
        // when this item resolves to another label.
        val onToggleSection = remember(label) { sectionToggle(collapsedSections, label) }
        val headerColor = sectionColor ?: MaterialTheme.colorScheme.onSurfaceVariant
        // The group's own tasks go in as tasks, while the unfiltered list goes in as allTasks.
        TaskGroup(
            label = label,
            tasks = groupTasks,
            allTasks = tasks,
            projects = projects,
            today = today,
            showCompleted = showCompleted,
            collapsed = collapsed,
            onToggleSection = onToggleSection,
            onToggle = onToggle,
            onCheckAll = onCheckAll,
            onUncheckAll = onUncheckAll,
            onEdit = onEditTask,
            onAddSubtask = onAddSubtask,
            onDeleteRequest = onDeleteTaskRequest,
            onAssignProject = onAssignProjectTask,
            onOpenNote = onOpenNote,
            state = rowState,
            color = headerColor,
        )
    }
}
