package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project

/**
 * Suspends for the repository write; insert-or-update is left to the repository.
 */
private suspend fun upsertProject(
    projectRepository: cz.brirevex.whittle.core.storage.ProjectRepository,
    project: Project,
) {
    projectRepository.upsert(project)
}
