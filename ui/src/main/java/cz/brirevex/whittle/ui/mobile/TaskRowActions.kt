package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.core.model.Task

import kotlinx.datetime.LocalDate

/**
 * Bag of per-row callbacks for task rows.
 *
 * Filter callbacks are optional and default to null.
 */
class TaskRowActions(
    val onToggleDone: (Task) -> Unit,
    val onEdit: (Task) -> Unit,
    val onAddSubtask: (Task) -> Unit,
    val onDeleteRequest: (Task) -> Unit,
    val onCheckAllSubtasks: (String) -> Unit,
    val onUncheckAllSubtasks: (String) -> Unit,
    val onAssignProject: (taskId: String, projectId: String?) -> Unit,
    val onRemoveTag: (taskId: String, tag: String) -> Unit,
    val onSetDueDate: (taskId: String, newDueDate: LocalDate) -> Unit,
    val onFilterByTag: ((String) -> Unit)? = null,
    val onFilterByDueDate: ((LocalDate) -> Unit)? = null,
    val onFilterByProject: ((String) -> Unit)? = null,
)
