package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Keeps the state holders rather than their values, so each invocation passes save whatever the
 * fields hold at that moment, not at construction time.
 */
private class SaveTaskAction(
    private val taskToEdit: Task?,
    private val parentTask: Task?,
    private val onSave: (Task) -> Unit,
    private val titleDelegate: MutableState<String>,
    private val descriptionDelegate: MutableState<String>,
    private val selectedPriorityDelegate: MutableState<Priority>,
    private val selectedDueDateDelegate: MutableState<LocalDate?>,
    private val selectedTimeDelegate: MutableState<LocalDateTime?>,
    private val selectedReminderDelegate: MutableState<LocalDateTime?>,
    private val tagsDelegate: MutableState<Set<String>>,
    private val selectedProjectDelegate: MutableState<Project?>
) : () -> Unit {
    /**
     * Runs on every call, so a repeated trigger calls save and onSave again; nothing here guards
     * against double submission.
     */
    override fun invoke() {
        save(
            taskToEdit,
            parentTask,
            onSave,
            titleDelegate,
            descriptionDelegate,
            selectedPriorityDelegate,
            selectedDueDateDelegate,
            selectedTimeDelegate,
            selectedReminderDelegate,
            tagsDelegate,
            selectedProjectDelegate
        )
    }
}
