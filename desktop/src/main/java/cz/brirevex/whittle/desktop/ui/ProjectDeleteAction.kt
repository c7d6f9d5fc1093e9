/*
 * Binds one project to the delete-request callback, so invoking it passes that project on.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project

internal class ProjectDeleteAction(
    private val onDeleteProjectRequest: (Project) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        onDeleteProjectRequest(project)
    }
}
