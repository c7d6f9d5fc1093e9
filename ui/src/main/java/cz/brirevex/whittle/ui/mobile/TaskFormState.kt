package cz.brirevex.whittle.ui.mobile

import cz.brirevex.whittle.core.model.Task

/**
 * State for the task form: adding a task (optionally as a subtask of [Add.parent]) or editing an
 * existing task.
 */
sealed interface TaskFormState {
    /**
     * Both fields default to null, so Add() opens a blank form for a root task.
     */
    data class Add(
        /** Project to pre-select, if any. */
        val projectId: String? = null,
        /** Parent task when adding a subtask; null for a root task. */
        val parent: Task? = null,
    ) : TaskFormState
    data class Edit(val task: Task) : TaskFormState
}
