/*
 * Wraps a mind-map key handler as a reusable function object. The constructor captures the
 * screen's dialog flag and seven pieces of mutable Compose state, and each key event is passed
 * with them to mindMapScreenOnMapKey. The holders are shared by reference, so the handler sees and
 * changes the same state as the rest of the screen.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.KeyEvent
import cz.brirevex.whittle.core.model.MindMap

// Forwards key events on the map to the screen's key handler.
private class OnMapKey(
    dialogOpen: Boolean,
    selectedId: MutableState<String?>,
    history: SnapshotStateList<MindMap>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    collapsed: MutableState<Set<String>>,
    editing: MutableState<Pair<String, Boolean>?>,
    showRenameMap: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * A plain Boolean copied at construction, unlike the state holders, so a later change in
     * dialog state reaches the handler only through a newly built instance.
     */
    private val dialogOpen: Boolean

    private val selectedId: MutableState<String?>

    private val history: SnapshotStateList<MindMap>

    private val userChanged: MutableState<Boolean>

    private val map: MutableState<MindMap>

    private val collapsed: MutableState<Set<String>>

    private val editing: MutableState<Pair<String, Boolean>?>

    private val showRenameMap: MutableState<Boolean>

    init {
        this.dialogOpen = dialogOpen
        this.selectedId = selectedId
        this.history = history
        this.userChanged = userChanged
        this.map = map
        this.collapsed = collapsed
        this.editing = editing
        this.showRenameMap = showRenameMap
    }

    /**
     * The handler's Boolean is returned unchanged.
     */
    override fun invoke(ev: KeyEvent): Boolean {
        return mindMapScreenOnMapKey(
            dialogOpen,
            selectedId,
            history,
            userChanged,
            map,
            collapsed,
            editing,
            showRenameMap,
            ev,
        )
    }
}
