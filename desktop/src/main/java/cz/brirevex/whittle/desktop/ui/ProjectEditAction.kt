/*
 * Binds one project to the edit callback; invoking it hands the whole project over.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project

internal class ProjectEditAction(
    private val onEditProject: (Project) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        onEditProject(project)
    }
}
