/*
 * Fills a fresh local database with sample projects and tasks, then reconciles the vault against
 * the database in full.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.DatabaseDriverFactory
import cz.brirevex.whittle.core.storage.ProjectRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.core.storage.VaultReconciler
import cz.brirevex.whittle.desktop.sampledata.SampleData

// Seeds the sample data on a fresh local database, then runs the full vault↔DB reconciliation.
internal suspend fun seedDatabase(
    driverFactory: DatabaseDriverFactory,
    isLocal: Boolean,
    vaultReconciler: VaultReconciler,
    projectRepository: ProjectRepository,
    taskRepository: TaskRepository,
) {
    // Seeding needs both conditions, so an existing or non-local database skips straight to
    // reconciliation.
    if (driverFactory.isNewDatabase && isLocal) {
        SampleData.projects.forEach { projectRepository.upsert(it) }
        SampleData.tasks.forEach { taskRepository.upsert(it) }
    }
    // Runs on every call, after any seeding, so the sample rows are included.
    vaultReconciler.reconcileFull()
}
