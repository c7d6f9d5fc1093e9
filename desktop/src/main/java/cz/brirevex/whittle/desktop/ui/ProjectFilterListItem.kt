/*
 * Renders one project row of a lazy list from the item index. The class is itself the composable
 * item content, so the list passes each index to it. For that index it looks up the project,
 * counts the project's open tasks, checks whether it is selected, and hands remembered action
 * objects to ProjectFilterRow.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus

/**
 * Every input is fixed at construction, so new lists or callbacks need a new instance.
 */
internal class ProjectFilterListItem(
    private val items: List<Project>,
    private val tasks: List<Task>,
    private val selectedProjectId: String,
    private val onSelectProject: (String) -> Unit,
    private val onEditProject: (Project) -> Unit,
    private val onDeleteProjectRequest: (Project) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items or the lookup throws.
        val project = items[index]
        val count = openTaskCount(tasks, project.id)
        // Only one row matches when project ids are unique.
        val selected = project.id == selectedProjectId
        // Remembered per callback and project so that recompositions reuse the same action until
        // either input changes.
        val onSelect = remember(onSelectProject, project) {
            ProjectSelectAction(onSelectProject, project)
        }
        val onEdit = remember(onEditProject, project) { ProjectEditAction(onEditProject, project) }
        val onDelete = remember(onDeleteProjectRequest, project) {
            ProjectDeleteAction(onDeleteProjectRequest, project)
        }
        ProjectFilterRow(
            project = project,
            taskCount = count,
            selected = selected,
            onSelect = onSelect,
            onEdit = onEdit,
            onDelete = onDelete,
        )
    }
}

/**
 * Counts only this project's tasks that are not DONE. The whole task list is scanned for each row.
 */
internal fun openTaskCount(tasks: List<Task>, projectId: String): Int =
    tasks.count { it.projectId == projectId && it.status != TaskStatus.DONE }
