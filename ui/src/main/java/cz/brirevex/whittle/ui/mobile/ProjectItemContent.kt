/*
 * Renders one row of a lazy project list. invoke looks up the entry at the given index and shows
 * it as a ProjectChoice, marked current when its id equals the map note's project id. A SetProject
 * action is attached as the click handler. The state holders and callback it passes on are shared
 * with the surrounding screen.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Project

private class ProjectItemContent(
    items: List<Any?>,
    mapNote: Note,
    showProjectPicker: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
    onSetProject: (String?, String?) -> Unit?,
) {
    private val items: List<Any?>

    private val mapNote: Note

    private val showProjectPicker: MutableState<Boolean>

    private val map: MutableState<MindMap>

    private val lastBody: MutableState<String>

    private val onSetProject: (String?, String?) -> Unit?

    init {
        this.items = items
        this.mapNote = mapNote
        this.showProjectPicker = showProjectPicker
        this.map = map
        this.lastBody = lastBody
        this.onSetProject = onSetProject
    }

    @Composable
    operator fun invoke(scope: LazyItemScope?, index: Int) {
        // Every item reached here must be a Project; any other entry, or null, makes the cast
        // throw.
        val project: Project = items[index] as Project
        ProjectChoice(
            name = project.name,
            isCurrent = mapNote.projectId == project.id,
            onClick = remember(
                showProjectPicker,
                map,
                lastBody,
                onSetProject,
                project,
            ) {
                // Rebuilt only when one of the remember keys changes, so recomposing the same row
                // reuses the click action; mapNote is not a key because the action never reads it.
                SetProject(
                    project,
                    onSetProject,
                    showProjectPicker,
                    map,
                    lastBody,
                )
            },
        )
    }
}
