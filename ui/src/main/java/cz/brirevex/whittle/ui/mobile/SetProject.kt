/*
 * Packages a project choice as a no-argument click action. The constructor captures the chosen
 * Project, the project-change callback and three state holders. Each invocation passes them, with
 * the project's id, to mindMapScreenSetProject.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.Project

// Assigns the chosen project to the map.
internal class SetProject(
    project: Project,
    onSetProject: (String?, String?) -> Unit?,
    showProjectPicker: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
) : () -> Unit {
    private val project: Project

    private val onSetProject: (String?, String?) -> Unit?

    private val showProjectPicker: MutableState<Boolean>

    private val map: MutableState<MindMap>

    private val lastBody: MutableState<String>

    init {
        this.project = project
        this.onSetProject = onSetProject
        this.showProjectPicker = showProjectPicker
        this.map = map
        this.lastBody = lastBody
    }

    /**
     * Only the id leaves this class; no other part of the Project object is passed on.
     */
    override fun invoke() {
        mindMapScreenSetProject(
            onSetProject,
            showProjectPicker,
            map,
            lastBody,
            project.id,
        )
    }
}
