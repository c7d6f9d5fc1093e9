/*
 * Turns the screen's undo step into a no-argument action, so it can be handed wherever a () ->
 * Unit is expected.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cz.brirevex.whittle.core.model.MindMap

private class UndoAction(
    history: SnapshotStateList<MindMap>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    selectedId: MutableState<String?>,
) : () -> Unit {
    private val history:
            SnapshotStateList<MindMap>

    private val userChanged: MutableState<Boolean>

    private val map: MutableState<MindMap>

    private val selectedId: MutableState<String?>

    init {
        this.history = history
        this.userChanged = userChanged
        this.map = map
        this.selectedId = selectedId
    }

    /**
     * Each call forwards the same four shared holders to mindMapScreenUndo, so repeated presses
     * act on the current history and map.
     */
    override fun invoke() {
        mindMapScreenUndo(history, userChanged, map, selectedId)
    }
}
