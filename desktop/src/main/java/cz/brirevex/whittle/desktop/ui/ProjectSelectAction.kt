/*
 * Binds one project to the select callback; invoking it passes only the project's id.
 */
package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.model.Project

internal class ProjectSelectAction(
    private val onSelectProject: (String) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        onSelectProject(project.id)
    }
}
