/*
 * Shows the task list of the desktop window and the dialogs that change it. TaskListPane collects
 * tasks, projects and the show-completed setting from the repositories, keeps the chosen filters
 * and dialog state, and passes the list to buildTaskSections, whose sections become one lazy item
 * each. TaskGroup and the recursive TaskTreeRow then draw each root task with its subtasks. Every
 * change a row or dialog asks for is launched in [scope] against a repository, and the flows bring
 * the result back as a new list. TaskEditorDialog keeps its fields in local state and builds the
 * saved task through SaveTaskAction.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.RecurrenceRule
import cz.brirevex.whittle.core.model.RecurrenceUnit
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.storage.AppSettingsRepository
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.cancel
import cz.brirevex.whittle.desktop.resources.delete
import cz.brirevex.whittle.desktop.resources.note_field_project
import cz.brirevex.whittle.desktop.resources.priority_high
import cz.brirevex.whittle.desktop.resources.priority_low
import cz.brirevex.whittle.desktop.resources.priority_medium
import cz.brirevex.whittle.desktop.resources.priority_none
import cz.brirevex.whittle.desktop.resources.project_assign
import cz.brirevex.whittle.desktop.resources.project_none
import cz.brirevex.whittle.desktop.resources.rail_tasks
import cz.brirevex.whittle.desktop.resources.recurrence_day
import cz.brirevex.whittle.desktop.resources.recurrence_month
import cz.brirevex.whittle.desktop.resources.recurrence_none
import cz.brirevex.whittle.desktop.resources.recurrence_week
import cz.brirevex.whittle.desktop.resources.recurrence_year
import cz.brirevex.whittle.desktop.resources.tags
import cz.brirevex.whittle.desktop.resources.task_add_subtask
import cz.brirevex.whittle.desktop.resources.task_check_all
import cz.brirevex.whittle.desktop.resources.task_delete_subtasks
import cz.brirevex.whittle.desktop.resources.task_delete_text
import cz.brirevex.whittle.desktop.resources.task_delete_title
import cz.brirevex.whittle.desktop.resources.task_edit
import cz.brirevex.whittle.desktop.resources.task_edit_title
import cz.brirevex.whittle.desktop.resources.task_empty
import cz.brirevex.whittle.desktop.resources.task_field_description
import cz.brirevex.whittle.desktop.resources.task_field_due
import cz.brirevex.whittle.desktop.resources.task_field_invalid
import cz.brirevex.whittle.desktop.resources.task_field_priority
import cz.brirevex.whittle.desktop.resources.task_field_reminder
import cz.brirevex.whittle.desktop.resources.task_field_repeat
import cz.brirevex.whittle.desktop.resources.task_field_title
import cz.brirevex.whittle.desktop.resources.task_filter_all
import cz.brirevex.whittle.desktop.resources.task_filter_all_projects
import cz.brirevex.whittle.desktop.resources.task_filter_tag
import cz.brirevex.whittle.desktop.resources.task_more
import cz.brirevex.whittle.desktop.resources.task_new_subtask_title
import cz.brirevex.whittle.desktop.resources.task_new_title
import cz.brirevex.whittle.desktop.resources.task_open_note
import cz.brirevex.whittle.desktop.resources.task_save
import cz.brirevex.whittle.desktop.resources.task_show_completed
import cz.brirevex.whittle.desktop.resources.task_uncheck_all
import cz.brirevex.whittle.ui.TaskRowState
import cz.brirevex.whittle.ui.descriptionPreview
import cz.brirevex.whittle.ui.doneTaskOrder
import cz.brirevex.whittle.ui.isDone
import cz.brirevex.whittle.ui.mobile.EnterKeyTagHandler
import cz.brirevex.whittle.ui.mobile.SaveTaskAction
import cz.brirevex.whittle.ui.mobile.TaskFormState
import cz.brirevex.whittle.ui.mobile.TaskSection
import cz.brirevex.whittle.ui.mobile.TaskSmartFilter
import cz.brirevex.whittle.ui.openTaskOrder
import cz.brirevex.whittle.ui.orderSubtasks
import cz.brirevex.whittle.ui.rememberToday
import cz.brirevex.whittle.ui.subtaskProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import org.jetbrains.compose.resources.stringResource

/**
 * The Tasks view: filter chips (today, week, upcoming, no date, by tag), a project filter, the
 * show-completed switch, and the tasks in collapsible sections (overdue, today, this week,
 * upcoming, no date, completed). [editingTask] is the task whose editor is open, hoisted to the
 * window; [onEditTask] opens (a task) or closes (null) it. [onOpenNote] opens a task's linked note
 * in the Notes view. [onNewNote]/[onNewMindMap] add those entries to the "new item" menu.
 */
@Composable
internal fun TaskListPane(
    scope: CoroutineScope,
    taskRepository: TaskRepository,
    projectRepository: ProjectRepository,
    appSettings: AppSettingsRepository,
    editingTask: Task?,
    onEditTask: (Task?) -> Unit,
    onOpenNote: (String) -> Unit,
    modifier: Modifier = Modifier,
    onNewNote: (() -> Unit)? = null,
    onNewMindMap: (() -> Unit)? = null,
) {
    // The flows are remembered, so recomposition does not restart their collection.
    val tasksState = remember(taskRepository) { taskRepository.observeAll() }.collectAsState(emptyList())
    // Projects feed the project filter, the row labels and the editor's project menu.
    val projects by remember(projectRepository) { projectRepository.observeAll() }.collectAsState(emptyList())
    // Starts from the stored value, so the first frame already shows the saved choice before the
    // flow emits.
    val showCompleted by remember(appSettings) { appSettings.observeShowCompletedTasks() }
        .collectAsState(appSettings.showCompletedTasks)
    val today = rememberToday().value
    // null means no filter chip is chosen, so every task counts.
    var filter by remember { mutableStateOf<TaskFilter?>(null) }
    // Id of the project to narrow to, or null for all projects; it is also the preset project of a
    // task made with the new item button.
    var projectFilter by remember { mutableStateOf<String?>(null) }
    // Collapsed flags per section label; they hold while the pane stays in the composition and are
    // lost once it leaves.
    val collapsedSections = remember { mutableStateMapOf<String, Boolean>() }
    // Rebuilt only when the repository changes. Its description callback saves through [scope]
    // without waiting for the write.
    val rowState = remember(taskRepository) {
        TaskRowState(onUpdateDescription = { t, d -> scope.launch { updateTaskDescription(taskRepository, t, d) } })
    }
    // Non-null while the add dialog is open; the value is the form the dialog starts from.
    var adding by remember { mutableStateOf<TaskFormState.Add?>(null) }
    // Non-null while the delete confirmation is open for that task.
    var pendingDelete by remember { mutableStateOf<Task?>(null) }
    // A snapshot of the list for this composition. The check handlers get tasksState itself, so
    // they read the list as it is when their coroutine runs.
    val tasks = tasksState.value

    // Worked out again on each recomposition from the current list, filters and day. A new day or
    // a stored change therefore moves tasks between sections without extra state.
    val sections = buildTaskSections(tasks, filter, projectFilter, showCompleted, today)
    // Only the overdue section gets its own header colour; the others pass null and keep the
    // header's default.
    val overdueColor = MaterialTheme.colorScheme.error
    val groups = sections.map { (section, list) ->
        Triple(stringResource(section.label), list, if (section == TaskSection.OVERDUE) overdueColor else null)
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(Res.string.rail_tasks), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            ProjectFilterMenu(projects, projectFilter, onSelect = { projectFilter = it })
            Spacer(Modifier.width(8.dp))
            // Both the whole label row and the checkbox only write the setting; the pane sees the
            // new value once the settings flow emits it.
            Row(
                Modifier.clickable { appSettings.showCompletedTasks = !showCompleted },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = showCompleted, onCheckedChange = { appSettings.showCompletedTasks = it })
                Text(stringResource(Res.string.task_show_completed), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.width(8.dp))
            // A new top-level task starts in the project the view is filtered to, or in none.
            NewItemMenuButton(
                onNewTask = { adding = TaskFormState.Add(projectId = projectFilter) },
                onNewNote = onNewNote,
                onNewMindMap = onNewMindMap,
            )
        }
        // Tags are gathered from all tasks, not only those the filters leave. Picking one tag
        // therefore still offers the others.
        TaskFilterChips(filter, allTags(tasks), onSelect = { filter = it })
        HorizontalDivider()
        // No sections at all. This also happens when the filters match nothing, or when only
        // completed tasks match while they are hidden.
        if (groups.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(Res.string.task_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = groups.size,
                    // Section labels are unique, so they key both the items and the collapse state.
                    key = { groups[it].first },
                    // Invoked through a lambda, as in ProjectsPane: a class implementing a composable
                    // function type has no callable bridge.
                    itemContent = { index ->
                        TaskGroupItem(
                            groups, tasks, projects, today, showCompleted, collapsedSections,
                            onToggle = { scope.launch { toggleTasks(it.id, tasksState, taskRepository) } },
                            onCheckAll = { scope.launch { checkAll(it, true, tasksState, taskRepository) } },
                            onUncheckAll = { scope.launch { checkAll(it, false, tasksState, taskRepository) } },
                            onEditTask = { onEditTask(it) },
                            onAddSubtask = { adding = TaskFormState.Add(parent = it) },
                            onDeleteTaskRequest = { pendingDelete = it },
                            onAssignProjectTask = { t, p -> scope.launch { upsertTaskInProject(taskRepository, t, p?.id) } },
                            onOpenNote = onOpenNote,
                            rowState = rowState,
                        ).invoke(this, index)
                    },
                )
            }
        }
    }

    // The edited task is held by the window. Saving launches the write and closes the dialog
    // straight away, without waiting for the store.
    editingTask?.let { task ->
        TaskEditorDialog(
            form = TaskFormState.Edit(task),
            projects = projects,
            onDismiss = { onEditTask(null) },
            onSave = { saved ->
                scope.launch { saveTask(taskRepository, saved) }
                onEditTask(null)
            },
        )
    }
    // Saving or cancelling a new task clears adding, which removes the dialog.
    adding?.let { form ->
        TaskEditorDialog(
            form = form,
            projects = projects,
            onDismiss = { adding = null },
            onSave = { saved ->
                scope.launch { saveTask(taskRepository, saved) }
                adding = null
            },
        )
    }
    // subtreeIds counts the task itself, hence the minus one. Example: a task with two subtasks,
    // one of which has its own subtask, walks to 4 ids and shows 3. Confirming closes the dialog
    // first, then deletes the tree found in the list of this composition.
    pendingDelete?.let { task ->
        DeleteTaskDialog(
            task = task,
            subtaskCount = subtreeIds(tasks, task.id).size - 1,
            onDismiss = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                scope.launch { deleteTaskTree(task, tasks, taskRepository) }
            },
        )
    }
}

/**
 * The sections of the Tasks view, in display order, each with its root tasks (subtasks show under
 * their parent): open tasks by due date into overdue / today / this week (to Sunday) / upcoming /
 * no date, each sorted by [openTaskOrder]; done tasks into completed by [doneTaskOrder], only when
 * [showCompleted]. [filter] (null = all) and [projectId] (null = all) narrow the tasks first.
 * Empty sections are left out.
 */
internal fun buildTaskSections(
    tasks: List<Task>,
    filter: TaskFilter?,
    projectId: String?,
    showCompleted: Boolean,
    today: LocalDate,
): List<Pair<TaskSection, List<Task>>> {
    // Ids of every task in the list, used to tell whether a task's parent still exists.
    val ids = tasks.mapTo(HashSet()) { it.id }
    // Sunday of the current week. Example: on a Wednesday (isoDayNumber 3) this adds 4 days. On a
    // Sunday it adds 0, so the week ends today and THIS_WEEK stays empty that day.
    val endOfWeek = today.plus(DatePeriod(days = 7 - today.dayOfWeek.isoDayNumber))
    // A subtask whose parent is gone counts as a root, so it does not vanish.
    val roots = tasks.filter { t ->
        (t.parentTaskId == null || t.parentTaskId !in ids) &&
            (projectId == null || t.projectId == projectId) &&
            (filter == null || matchesFilter(t, filter, today, endOfWeek))
    }
    // The chip filter and the project are checked on roots only; subtasks are drawn later from the
    // full list, so a subtask outside the filter still shows under a matching parent. Done roots
    // go to COMPLETED whatever their due date.
    val (done, open) = roots.partition { it.isDone }
    val bySection = open.groupBy { t ->
        val due = t.dueDate
        // Branch order matters: a task due today would also pass the this-week test, so TODAY is
        // checked before THIS_WEEK.
        when {
            due == null -> TaskSection.NO_DATE
            due < today -> TaskSection.OVERDUE
            due == today -> TaskSection.TODAY
            due <= endOfWeek -> TaskSection.THIS_WEEK
            else -> TaskSection.UPCOMING
        }
    }
    // Walks TaskSection.entries, so sections appear in the enum's declared order.
    return TaskSection.entries.mapNotNull { section ->
        val list = if (section == TaskSection.COMPLETED) {
            // With completed tasks hidden, done roots are dropped, and the empty list then removes
            // the section.
            if (showCompleted) done.sortedWith(doneTaskOrder) else emptyList()
        } else {
            bySection[section].orEmpty().sortedWith(openTaskOrder)
        }
        if (list.isEmpty()) null else section to list
    }
}

/**
 * Today and Week check only an upper bound, so they include overdue tasks; Upcoming is everything
 * after today, this week included. A task with no due date matches only NoDueDate or a tag.
 */
private fun matchesFilter(task: Task, filter: TaskFilter, today: LocalDate, endOfWeek: LocalDate): Boolean {
    val due = task.dueDate
    // A tag filter needs the exact tag, letter case included, among the task's tags.
    return when (filter) {
        TaskFilter.Today -> due != null && due <= today
        TaskFilter.Week -> due != null && due <= endOfWeek
        TaskFilter.Upcoming -> due != null && due > today
        TaskFilter.NoDueDate -> due == null
        is TaskFilter.ByTag -> filter.tag in task.tags
    }
}

/**
 * Each tag once, sorted without regard to case, for the tag menu.
 */
private fun allTags(tasks: List<Task>): List<String> = tasks.flatMapTo(HashSet()) { it.tags }.sortedBy { it.lowercase() }

/** Deletes [task] with all its subtasks. */
internal suspend fun deleteTaskTree(task: Task, tasks: List<Task>, taskRepository: TaskRepository) {
    // The walk lists the task first and its subtasks after it. All these ids go to deleteTasks in
    // one call.
    deleteTasks(subtreeIds(tasks, task.id), taskRepository)
}

/** Check all / uncheck all: sets each of [list] done (or open) with all its subtasks. */
internal suspend fun checkAll(list: List<Task>, done: Boolean, tasks: State<List<Task>>, taskRepository: TaskRepository) {
    // Runs in the calling coroutine, one subtree after the other. Each call gets the State rather
    // than a list, so it sees the tasks as they are at that moment.
    for (t in list) {
        if (done) checkSubtree(t.id, tasks, taskRepository) else uncheckSubtree(t.id, tasks, taskRepository)
    }
}

/**
 * Duplicate keys anywhere in the lazy list make Compose throw at layout.
 */
internal fun <T : Any> LazyListScope.staticItems(
    list: List<T>,
    key: (T) -> String,
    row: @Composable (T) -> Unit,
) {
    // The key also lets Compose keep each row's remembered state with its item when the list
    // changes order.
    items(
        items = list,
        key = key,
    ) { item -> row(item) }
}

@Composable
private fun TaskFilterChips(filter: TaskFilter?, tags: List<String>, onSelect: (TaskFilter?) -> Unit) {
    // Wraps onto more lines when the window is too narrow for all chips.
    FlowRow(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The All chip is selected exactly when no filter is set; clicking it clears the filter.
        FilterChip(
            selected = filter == null,
            onClick = { onSelect(null) },
            label = { Text(stringResource(Res.string.task_filter_all)) },
        )
        // Each smart chip maps to its TaskFilter and is selected when the current filter equals
        // it. Clicking a selected chip sets the same value again, so it stays selected.
        TaskSmartFilter.entries.forEach { smart ->
            val value = when (smart) {
                TaskSmartFilter.TODAY -> TaskFilter.Today
                TaskSmartFilter.WEEK -> TaskFilter.Week
                TaskSmartFilter.UPCOMING -> TaskFilter.Upcoming
                TaskSmartFilter.NO_DATE -> TaskFilter.NoDueDate
            }
            FilterChip(
                selected = filter == value,
                onClick = { onSelect(value) },
                label = { Text(stringResource(smart.label)) },
            )
        }
        // The tag chip appears only when some task has tags. Its expanded flag lives inside this
        // branch, so it is dropped if the tags run out.
        if (tags.isNotEmpty()) {
            var expanded by remember { mutableStateOf(false) }
            Box {
                // While a tag filter is active the chip shows that tag, else the generic label;
                // clicking opens the menu rather than selecting.
                FilterChip(
                    selected = filter is TaskFilter.ByTag,
                    onClick = { expanded = true },
                    label = {
                        Text((filter as? TaskFilter.ByTag)?.let { "#${it.tag}" } ?: stringResource(Res.string.task_filter_tag))
                    },
                    trailingIcon = { Icon(Icons.Filled.ExpandMore, contentDescription = null, Modifier.size(16.dp)) },
                )
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    tags.forEach { tag ->
                        DropdownMenuItem(
                            text = { Text("#$tag") },
                            onClick = {
                                expanded = false
                                onSelect(TaskFilter.ByTag(tag))
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The button names the chosen project, or shows the all-projects label when nothing is chosen or
 * the id matches no loaded project.
 */
@Composable
private fun ProjectFilterMenu(projects: List<Project>, selectedId: String?, onSelect: (String?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val allLabel = stringResource(Res.string.task_filter_all_projects)
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            Text(projects.firstOrNull { it.id == selectedId }?.name ?: allLabel, maxLines = 1)
            Icon(Icons.Filled.ExpandMore, contentDescription = null, Modifier.size(16.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first entry clears the project filter.
            DropdownMenuItem(text = { Text(allLabel) }, onClick = { expanded = false; onSelect(null) })
            // Projects are listed in ProjectNameComparator order, the same order the editor's
            // project menu uses.
            projects.sortedWith(ProjectNameComparator()).forEach { p ->
                DropdownMenuItem(text = { Text(p.name) }, onClick = { expanded = false; onSelect(p.id) })
            }
        }
    }
}

/** A section's header: collapse chevron, label and task count; clicking it collapses or expands. */
@Composable
internal fun SectionHeader(
    label: String,
    count: Int,
    collapsed: Boolean,
    onToggle: () -> Unit,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The Surface paints the theme's surface colour behind the header row.
    Surface(Modifier.fillMaxWidth()) {
        Row(
            Modifier.clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chevron right while collapsed, down while open.
            Icon(
                if (collapsed) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(label, color = color, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Text("$count", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** One labelled group: its header and, unless [collapsed], its tasks with their subtasks. */
@Composable
internal fun TaskGroup(
    label: String,
    tasks: List<Task>,
    allTasks: List<Task>,
    projects: List<Project>,
    today: LocalDate,
    showCompleted: Boolean,
    collapsed: Boolean,
    onToggleSection: () -> Unit,
    onToggle: (Task) -> Unit,
    onCheckAll: (List<Task>) -> Unit,
    onUncheckAll: (List<Task>) -> Unit,
    onEdit: (Task) -> Unit,
    onAddSubtask: (Task) -> Unit,
    onDeleteRequest: (Task) -> Unit,
    onAssignProject: (Task, Project?) -> Unit,
    onOpenNote: (String) -> Unit,
    state: TaskRowState,
    color: Color,
) {
    // Children per parent id over the whole list, regrouped only when a new list instance arrives.
    // Rows use it to find subtasks at any depth.
    val children = remember(allTasks) { allTasks.groupBy { it.parentTaskId } }
    // Project lookup by id for each row's label.
    val projectsById = remember(projects) { projects.associateBy { it.id } }
    // The callbacks are bundled here, so each recursive row passes one object instead of eight
    // parameters.
    val actions = TaskTreeActions(
        onToggle, onCheckAll, onUncheckAll, onEdit, onAddSubtask, onDeleteRequest, onAssignProject, onOpenNote,
    )
    Column(Modifier.fillMaxWidth()) {
        // The count is the number of root tasks in the section; subtasks are not counted.
        SectionHeader(label = label, count = tasks.size, collapsed = collapsed, onToggle = onToggleSection, color = color)
        if (!collapsed) {
            // Root tasks start at depth 0; TaskTreeRow indents and recurses from there.
            tasks.forEach { task ->
                TaskTreeRow(task, 0, children, projects, projectsById, allTasks, showCompleted, state, actions)
            }
        }
    }
}

/**
 * A plain holder of the row callbacks; TaskGroup makes a new one on each recomposition.
 */
private class TaskTreeActions(
    val onToggle: (Task) -> Unit,
    val onCheckAll: (List<Task>) -> Unit,
    val onUncheckAll: (List<Task>) -> Unit,
    val onEdit: (Task) -> Unit,
    val onAddSubtask: (Task) -> Unit,
    val onDeleteRequest: (Task) -> Unit,
    val onAssignProject: (Task, Project?) -> Unit,
    val onOpenNote: (String) -> Unit,
)

@Composable
private fun TaskTreeRow(
    task: Task,
    depth: Int,
    children: Map<String?, List<Task>>,
    projects: List<Project>,
    projectsById: Map<String, Project>,
    allTasks: List<Task>,
    showCompleted: Boolean,
    state: TaskRowState,
    actions: TaskTreeActions,
) {
    /**
     * Direct subtasks come from the full list, so the filters that picked the root do not apply to
     * them, and done ones are included here.
     */
    val subtasks = children[task.id].orEmpty()
    /**
     * Expanded means the row is highlighted and its description editor is open; this is asked of
     * the state by task id.
     */
    val expanded = state.isExpanded(task.id)
    Row(
        Modifier.fillMaxWidth().padding(start = (8 + depth * 24).dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox hands the task to onToggle, which TaskListPane turns into toggleTasks on
        // its id.
        Checkbox(checked = task.isDone, onCheckedChange = { actions.onToggle(task) })
        TaskRow(
            task = task,
            project = task.projectId?.let(projectsById::get),
            selected = expanded,
            onSelect = state::toggle,
            modifier = Modifier.weight(1f),
        )
        // subtaskProgress gives a done and total pair, or null, in which case nothing is shown.
        subtaskProgress(task, allTasks)?.let { (done, total) ->
            Text("$done/$total", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The collapse button shows whenever the task has subtasks, counting done ones even while
        // those are hidden.
        if (subtasks.isNotEmpty()) {
            IconButton(onClick = { state.toggleSubtasks(task.id) }) {
                Icon(
                    if (state.areSubtasksCollapsed(task.id)) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
            }
        }
        TaskRowMenu(task, subtasks, projects, actions)
    }
    if (expanded) {
        // The editor starts 48dp further in than its row and keeps the same 24dp step per level.
        DescriptionEditor(task, state, Modifier.padding(start = (56 + depth * 24).dp, end = 16.dp, bottom = 6.dp))
    }
    /**
     * Subtasks are drawn when not collapsed, in orderSubtasks order. Done ones are dropped while
     * completed tasks are hidden, and each subtask goes one level deeper.
     */
    if (subtasks.isNotEmpty() && !state.areSubtasksCollapsed(task.id)) {
        orderSubtasks(subtasks).filter { showCompleted || !it.isDone }.forEach { sub ->
            TaskTreeRow(sub, depth + 1, children, projects, projectsById, allTasks, showCompleted, state, actions)
        }
    }
}

@Composable
private fun TaskRowMenu(task: Task, subtasks: List<Task>, projects: List<Project>, actions: TaskTreeActions) {
    // Two menus share this anchor: the main action menu and the project picker it opens.
    var expanded by remember { mutableStateOf(false) }
    var projectMenu by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Res.string.task_more))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text(stringResource(Res.string.task_edit)) }, onClick = {
                expanded = false
                actions.onEdit(task)
            })
            DropdownMenuItem(text = { Text(stringResource(Res.string.task_add_subtask)) }, onClick = {
                expanded = false
                actions.onAddSubtask(task)
            })
            // Check all and uncheck all act on the direct subtasks, each with its own subtree
            // through checkAll; the task itself keeps its state.
            if (subtasks.isNotEmpty()) {
                DropdownMenuItem(text = { Text(stringResource(Res.string.task_check_all)) }, onClick = {
                    expanded = false
                    actions.onCheckAll(subtasks)
                })
                DropdownMenuItem(text = { Text(stringResource(Res.string.task_uncheck_all)) }, onClick = {
                    expanded = false
                    actions.onUncheckAll(subtasks)
                })
            }
            // Picking this closes the main menu and opens the project picker under the same
            // button.
            DropdownMenuItem(text = { Text(stringResource(Res.string.project_assign)) }, onClick = {
                expanded = false
                projectMenu = true
            })
            // Only tasks linked to a note get this entry; it passes the path to onOpenNote.
            task.notePath?.let { path ->
                DropdownMenuItem(text = { Text(stringResource(Res.string.task_open_note)) }, onClick = {
                    expanded = false
                    actions.onOpenNote(path)
                })
            }
            // Delete only asks for confirmation; the pane shows DeleteTaskDialog before anything
            // is removed.
            DropdownMenuItem(text = { Text(stringResource(Res.string.delete)) }, onClick = {
                expanded = false
                actions.onDeleteRequest(task)
            })
        }
        DropdownMenu(expanded = projectMenu, onDismissRequest = { projectMenu = false }) {
            // The no-project entry clears the task's project by passing null.
            DropdownMenuItem(text = { Text(stringResource(Res.string.project_none)) }, onClick = {
                projectMenu = false
                actions.onAssignProject(task, null)
            })
            projects.sortedWith(ProjectNameComparator()).forEach { p ->
                DropdownMenuItem(text = { Text(p.name) }, onClick = {
                    projectMenu = false
                    actions.onAssignProject(task, p)
                })
            }
        }
    }
}

/** Inline description editing of an expanded row; the text is saved when the field loses focus. */
@Composable
private fun DescriptionEditor(task: Task, state: TaskRowState, modifier: Modifier) {
    // Keyed on the task id and its stored description, so the field resets when another task is
    // shown or a saved change comes back.
    var text by remember(task.id, task.description) { mutableStateOf(task.description.orEmpty()) }
    // The text is saved only on losing focus and only when it differs from the stored text, with a
    // missing description counted as empty. An unfocused report with unchanged text therefore
    // writes nothing.
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = { Text(stringResource(Res.string.task_field_description)) },
        modifier = modifier.fillMaxWidth().onFocusChanged { focus ->
            if (!focus.isFocused && text != task.description.orEmpty()) state.onUpdateDescription(task, text)
        },
    )
}

/**
 * One task's line: title (struck through when done) over its due date, repeat mark, priority,
 * project and tags, and a one-line description preview. Clicking it reports the task's id.
 */
@Composable
internal fun TaskRow(
    task: Task,
    project: Project?,
    selected: Boolean,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    // Secondary colour for the meta line and for the titles of done tasks.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // A selected row gets the secondary container background; clicking anywhere on it reports the
    // id.
    Column(
        modifier
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable { onSelect(task.id) }
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        // One line only; longer titles end with an ellipsis.
        Text(
            task.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
            color = if (task.isDone) muted else MaterialTheme.colorScheme.onSurface,
        )
        // The meta line is left out when the task has no due date, rule, priority, project or
        // tags. Such rows show only the title and any preview.
        val hasMeta = task.dueDate != null || task.recurrence != null || task.priority != null ||
            project != null || task.tags.isNotEmpty()
        if (hasMeta) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The due date in its ISO form, year-month-day.
                task.dueDate?.let { Text(it.toString(), style = MaterialTheme.typography.labelSmall, color = muted) }
                if (task.recurrence != null) {
                    // A repeat icon marks any task with a rule, whatever its unit.
                    Icon(Icons.Filled.Repeat, contentDescription = null, tint = muted, modifier = Modifier.size(12.dp))
                }
                task.priority?.let { Text(priorityLabel(it), style = MaterialTheme.typography.labelSmall, color = muted) }
                project?.let { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A small dot in the project's display colour before its name.
                        Box(Modifier.size(8.dp).background(projectDisplayColor(p), CircleShape))
                        Spacer(Modifier.width(4.dp))
                        Text(p.name, style = MaterialTheme.typography.labelSmall, color = muted)
                    }
                }
                if (task.tags.isNotEmpty()) {
                    // Tags sorted and each prefixed with #, all on one line.
                    Text(
                        task.tags.sorted().joinToString(" ") { "#$it" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // A preview appears only when there is a description and descriptionPreview returns text
        // for it.
        task.description?.let(::descriptionPreview)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * null gives the none label, which the editor uses for its empty priority option.
 */
@Composable
private fun priorityLabel(priority: Priority?): String = stringResource(
    when (priority) {
        null -> Res.string.priority_none
        Priority.LOW -> Res.string.priority_low
        Priority.MEDIUM -> Res.string.priority_medium
        Priority.HIGH -> Res.string.priority_high
    },
)

/**
 * Labels for the Repeat menu; null is the no-repeat option.
 */
@Composable
private fun recurrenceLabel(unit: RecurrenceUnit?): String = stringResource(
    when (unit) {
        null -> Res.string.recurrence_none
        RecurrenceUnit.DAY -> Res.string.recurrence_day
        RecurrenceUnit.WEEK -> Res.string.recurrence_week
        RecurrenceUnit.MONTH -> Res.string.recurrence_month
        RecurrenceUnit.YEAR -> Res.string.recurrence_year
    },
)

/**
 * The extra line about subtasks appears only when [subtaskCount] is above zero.
 */
@Composable
private fun DeleteTaskDialog(task: Task, subtaskCount: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.task_delete_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(Res.string.task_delete_text, task.title))
                if (subtaskCount > 0) Text(stringResource(Res.string.task_delete_subtasks, subtaskCount))
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(Res.string.delete)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}

/** "YYYY-MM-DD HH:MM" for a field; [parseDateTime] reads it back. */
private fun formatDateTime(value: LocalDateTime): String = value.toString().replace('T', ' ')

/**
 * Trims the text, then reads an ISO date; text that does not parse, blank text included, gives
 * null.
 */
private fun parseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

/**
 * Turns the space written by formatDateTime back into the ISO T before parsing; a failure gives
 * null.
 */
private fun parseDateTime(text: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(text.trim().replace(' ', 'T')) }.getOrNull()

/**
 * The task editor: a new task or subtask ([TaskFormState.Add]) or an existing one
 * ([TaskFormState.Edit]) with title, description, due date, priority, tags, project, reminder time
 * and recurrence. Saving goes through [SaveTaskAction], which refuses a blank title.
 */
@Composable
internal fun TaskEditorDialog(
    form: TaskFormState,
    projects: List<Project>,
    onDismiss: () -> Unit,
    onSave: (Task) -> Unit,
) {
    // Exactly one of task and add is set: task while editing, add while creating.
    val task = (form as? TaskFormState.Edit)?.task
    val add = form as? TaskFormState.Add
    // Every field is remembered per form, so opening the editor with another form starts from
    // fresh values.
    val title = remember(form) { mutableStateOf(task?.title.orEmpty()) }
    val description = remember(form) { mutableStateOf(task?.description.orEmpty()) }
    val priority = remember(form) { mutableStateOf(task?.priority) }
    val dueText = remember(form) { mutableStateOf(task?.dueDate?.toString().orEmpty()) }
    // No field edits the scheduled time; it is carried from the edited task into the save
    // unchanged.
    val scheduled = remember(form) { mutableStateOf(task?.scheduledTime) }
    val reminderText = remember(form) { mutableStateOf(task?.reminderTime?.let(::formatDateTime).orEmpty()) }
    val tags = remember(form) { mutableStateOf(task?.tags.orEmpty()) }
    val tagInput = remember(form) { mutableStateOf("") }
    // Keyed on the list having loaded too: an editor opened before the projects arrive would
    // otherwise keep "no project" and clear the task's project on save.
    val project = remember(form, projects.isNotEmpty()) {
        // Project precedence: the edited task's, then the one preset for a new task, then the
        // parent's for a new subtask. An id that matches no loaded project gives none.
        val id = task?.projectId ?: add?.projectId ?: add?.parent?.projectId
        mutableStateOf(projects.firstOrNull { it.id == id })
    }
    val recurrence = remember(form) { mutableStateOf(task?.recurrence) }
    // Parsed on every recomposition. Blank text means no value and is valid, while non-blank text
    // that fails to parse marks the field invalid.
    val due = parseDate(dueText.value)
    val dueInvalid = dueText.value.isNotBlank() && due == null
    val reminder = parseDateTime(reminderText.value)
    val reminderInvalid = reminderText.value.isNotBlank() && reminder == null

    // The confirm button is enabled only with a non-blank title and both date fields valid. It
    // passes the parsed due date and reminder, not their text, to SaveTaskAction.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    when {
                        // The heading follows the mode: edit, new subtask when there is a parent,
                        // else new task.
                        task != null -> Res.string.task_edit_title
                        add?.parent != null -> Res.string.task_new_subtask_title
                        else -> Res.string.task_new_title
                    },
                ),
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text(stringResource(Res.string.task_field_title)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = { Text(stringResource(Res.string.task_field_description)) },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                DateField(dueText, Res.string.task_field_due, dueInvalid)
                // Options start with null for no priority, followed by Priority.entries in reverse
                // declaration order.
                OptionMenu(
                    label = stringResource(Res.string.task_field_priority),
                    current = priorityLabel(priority.value),
                    options = listOf(null) + Priority.entries.reversed(),
                    optionLabel = { priorityLabel(it) },
                    onPick = { priority.value = it },
                )
                // null comes first for no project, then the projects sorted by
                // ProjectNameComparator.
                OptionMenu(
                    label = stringResource(Res.string.note_field_project),
                    current = project.value?.name ?: stringResource(Res.string.project_none),
                    options = listOf(null) + projects.sortedWith(ProjectNameComparator()),
                    optionLabel = { it?.name ?: stringResource(Res.string.project_none) },
                    onPick = { project.value = it },
                )
                // Tags are held in the set as chips; the text box holds only the one being typed.
                TagsField(tags, tagInput)
                DateField(reminderText, Res.string.task_field_reminder, reminderInvalid)
                // The confirm button puts the rule edited here on the saved task.
                RecurrenceField(recurrence)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.value.isNotBlank() && !dueInvalid && !reminderInvalid,
                onClick = {
                    // The form's save keeps a priority always set and knows no recurrence, so both
                    // are put back from this form on the saved task.
                    SaveTaskAction(
                        task, add?.parent,
                        { saved -> onSave(saved.copy(priority = priority.value, recurrence = recurrence.value)) },
                        title, description, mutableStateOf(priority.value ?: Priority.MEDIUM),
                        mutableStateOf(due), scheduled, mutableStateOf(reminder), tags, project,
                    ).invoke()
                },
            ) { Text(stringResource(Res.string.task_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}

/**
 * A one-line field for a date or date-time typed as text. [invalid] marks it as an error and adds
 * the invalid-value hint below it.
 */
@Composable
private fun DateField(text: MutableState<String>, label: org.jetbrains.compose.resources.StringResource, invalid: Boolean) {
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        isError = invalid,
        supportingText = if (invalid) ({ Text(stringResource(Res.string.task_field_invalid)) }) else null,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A button showing [current] that opens a menu of [options], each labelled by [optionLabel]. A
 * null [label] leaves out the label column, as the Repeat row does.
 */
@Composable
private fun <T> OptionMenu(
    label: String?,
    current: String,
    options: List<T>,
    optionLabel: @Composable (T) -> String,
    onPick: (T) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (label != null) Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(110.dp))
        Box {
            OutlinedButton(onClick = { expanded = true }) {
                Text(current)
                Icon(Icons.Filled.ExpandMore, contentDescription = null, Modifier.size(16.dp))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = {
                        expanded = false
                        onPick(option)
                    })
                }
            }
        }
    }
}

/**
 * The current tags appear as sorted, removable chips above the text box; removing a chip takes
 * that tag out of the set.
 */
@Composable
private fun TagsField(tags: MutableState<Set<String>>, tagInput: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (tags.value.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tags.value.sorted().forEach { tag -> RemovableChip(label = tag, onRemove = { tags.value = tags.value - tag }) }
            }
        }
        OutlinedTextField(
            value = tagInput.value,
            onValueChange = { tagInput.value = it },
            label = { Text(stringResource(Res.string.tags)) },
            singleLine = true,
            // Enter adds the typed tag.
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(EnterKeyTagHandler(tagInput, tags)),
        )
    }
}

/**
 * An interval box shows only while a rule is set; the unit menu's null option removes the rule.
 */
@Composable
private fun RecurrenceField(recurrence: MutableState<RecurrenceRule?>) {
    val rule = recurrence.value
    // Remembered without a key, so the typed text stays when the unit changes and is used when a
    // rule is made anew.
    var intervalText by remember { mutableStateOf((rule?.interval ?: 1).toString()) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(Res.string.task_field_repeat), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(110.dp))
        if (rule != null) {
            OutlinedTextField(
                value = intervalText,
                onValueChange = { text ->
                    intervalText = text.filter(Char::isDigit).take(3)
                    intervalText.toIntOrNull()?.takeIf { it > 0 }?.let { recurrence.value = recurrence.value?.copy(interval = it) }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(72.dp),
            )
        }
        // Picking a unit goes through pickedRecurrence. Switching between units keeps the
        // interval, days and end, while picking none clears the rule.
        OptionMenu(
            label = null,
            current = recurrenceLabel(rule?.unit),
            options = listOf(null) + RecurrenceUnit.entries,
            optionLabel = { recurrenceLabel(it) },
            onPick = { unit -> recurrence.value = pickedRecurrence(recurrence.value, unit, intervalText) },
        )
    }
}

/**
 * The rule after picking [unit] in the Repeat menu: a new unit keeps the rule's other settings (interval, days, end);
 * a rule made anew takes the interval the box shows, [intervalText], so what is saved is what is shown.
 */
internal fun pickedRecurrence(rule: RecurrenceRule?, unit: RecurrenceUnit?, intervalText: String): RecurrenceRule? =
    unit?.let { (rule ?: RecurrenceRule(interval = intervalText.toIntOrNull()?.takeIf { n -> n > 0 } ?: 1, unit = it)).copy(unit = it) }
