/*
 * Supplies four fixed projects and six tasks so the desktop UI has something to show. Every task's
 * created, updated and completed timestamps are the epoch instant. Due dates are worked out from
 * the system-zone date taken when the object initializes, so the overdue, due-today and undated
 * cases stay relative to that day. One subtask points to its parent through parentTaskId.
 */
package cz.brirevex.whittle.desktop.sampledata

import cz.brirevex.whittle.core.model.Priority
import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.core.model.TaskStatus

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn

/**
 * Fake data for the desktop UI: a few projects and tasks.
 *
 * Due dates are relative to *today*.
 */
object SampleData {

    /**
     * Because every task shares this one instant, sorting by any timestamp gives only ties.
     */
    private val now: Instant = Instant.fromEpochMilliseconds(0)
    /**
     * This date is read once at initialization, so if the app keeps running past midnight the due
     * dates still refer to the start day.
     */
    private val today: LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * These are the project ids the tasks below refer to, and no task uses project-work.
     */
    val projects: List<Project> = listOf(
        Project("project-home", "Home renovation"),
        Project("project-whittle", "Whittle app"),
        Project("project-work", "Work"),
        Project("project-personal", "Personal"),
    )

    // Parent of the "Get quotes from 3 tile shops" subtask.
    private val pickTileSamples = Task(
        id = "task-2",
        title = "Pick tile samples",
        projectId = "project-home",
        notePath = "notes/home-renovation-plan.md",
        priority = Priority.HIGH,
        dueDate = today,
        tags = setOf("home"),
        createdAt = now,
        updatedAt = now,
    )

    /**
     * The list covers several cases. task-1 is two days overdue, for example due the 8th when
     * today is the 10th. task-2 and task-3 are due today, and task-4 was done today. task-2a and
     * task-5 have no due date, and task-2a comes right after its parent.
     */
    val tasks: List<Task> = listOf(
        Task(
            id = "task-1",
            title = "Renew car insurance",
            projectId = "project-personal",
            dueDate = today.minus(2, DateTimeUnit.DAY),
            createdAt = now,
            updatedAt = now,
        ),
        pickTileSamples,
        Task(
            id = "task-2a",
            title = "Get quotes from 3 tile shops",
            projectId = "project-home",
            parentTaskId = pickTileSamples.id,
            createdAt = now,
            updatedAt = now,
        ),
        Task(
            id = "task-3",
            title = "Draft MCP tool contract",
            projectId = "project-whittle",
            dueDate = today,
            tags = setOf("work"),
            createdAt = now,
            updatedAt = now,
        ),
        Task(
            id = "task-4",
            title = "Water the plants",
            projectId = "project-personal",
            status = TaskStatus.DONE,
            dueDate = today,
            createdAt = now,
            updatedAt = now,
            completedAt = now,
        ),
        Task(
            id = "task-5",
            title = "Compare paint colors",
            projectId = "project-home",
            tags = setOf("waiting"),
            createdAt = now,
            updatedAt = now,
        ),
    )
}
