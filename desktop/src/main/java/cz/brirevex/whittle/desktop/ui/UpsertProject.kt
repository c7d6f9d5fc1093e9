/*
 * Saves a project by passing it directly to the project repository's upsert.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project
import cz.brirevex.whittle.core.storage.ProjectRepository

suspend fun upsertProject(projectRepository: ProjectRepository, project: Project) {
    projectRepository.upsert(project)
}
