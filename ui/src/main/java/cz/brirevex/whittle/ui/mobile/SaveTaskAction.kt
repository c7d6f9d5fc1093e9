/*
 * Turns the task form's state into a saved Task. SaveTaskAction is a no-argument function object
 * that holds the form's MutableState fields and, when invoked, passes them all to save. save reads
 * each state's value at call time, so edits made after the action was built are included. It
 * either copies the edited task or builds a new one, then gives the result to onSave.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Implementing () -> Unit lets an instance be passed anywhere a no-argument function is expected.
 */
class SaveTaskAction(
    private val taskToEdit: Task?,
    private val parentTask: Task?,
    private val onSave: (Task) -> Unit,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val priority: MutableState<Priority>,
    private val dueDate: MutableState<LocalDate?>,
    private val time: MutableState<LocalDateTime?>,
    private val reminder: MutableState<LocalDateTime?>,
    private val tags: MutableState<Set<String>>,
    private val project: MutableState<Project?>
) : () -> Unit {
    override fun invoke() {
        save(
            taskToEdit,
            parentTask,
            onSave,
            title,
            description,
            priority,
            dueDate,
            time,
            reminder,
            tags,
            project
        )
    }
}

/**
 * The task form's save: edits [taskToEdit] in place (same id, createdAt and status), or builds a
 * new task, a subtask of [parentTask] when one is given, then hands it to [onSave]. A blank title
 * saves nothing.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun save(
    taskToEdit: Task?,
    parentTask: Task?,
    onSave: (Task) -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    priority: MutableState<Priority>,
    dueDate: MutableState<LocalDate?>,
    time: MutableState<LocalDateTime?>,
    reminder: MutableState<LocalDateTime?>,
    tags: MutableState<Set<String>>,
    project: MutableState<Project?>,
) {
    // Whitespace-only titles count as blank, so a title of "  " returns before onSave runs.
    if (title.value.isBlank()) return
    // A new task gets this one instant for both createdAt and updatedAt, so the two are equal.
    val now = Clock.System.now()
    // On edit, parentTask is ignored and a cleared project sets projectId to null. A description
    // of "  " becomes null, while a non-blank one is kept untrimmed.
    val task = taskToEdit?.copy(
        title = title.value.trim(),
        description = description.value.ifBlank { null },
        priority = priority.value,
        dueDate = dueDate.value,
        scheduledTime = time.value,
        reminderTime = reminder.value,
        tags = tags.value,
        projectId = project.value?.id,
        updatedAt = now,
    ) ?: Task(
        id = Uuid.random().toString(),
        title = title.value.trim(),
        description = description.value.ifBlank { null },
        parentTaskId = parentTask?.id,
        priority = priority.value,
        dueDate = dueDate.value,
        scheduledTime = time.value,
        reminderTime = reminder.value,
        tags = tags.value,
        // A subtask without its own pick stays in its parent's project.
        projectId = project.value?.id ?: parentTask?.projectId,
        createdAt = now,
        updatedAt = now,
    )
    onSave(task)
}
