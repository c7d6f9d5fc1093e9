/*
 * Holds the mind map screen's actions as plain functions over Compose state that the screen passes
 * in. They resolve what a node shows, save the map when it changed, set its project, undo, and
 * handle keyboard editing. Every edit pushes the map it replaces onto history and sets
 * userChanged. Undo pops from history and also sets userChanged. mindMapScreenSave writes only
 * when userChanged is set and the serialized text differs from lastBody. After writing, it updates
 * lastBody and clears userChanged.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.MindMapCodec
import cz.brirevex.whittle.core.model.MindMapNode
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.model.Task
import cz.brirevex.whittle.ui.mindmap.MIND_MAP_CENTER_ID
import cz.brirevex.whittle.ui.mindmap.MindMapNodeKind
import cz.brirevex.whittle.ui.mindmap.label
import cz.brirevex.whittle.ui.mindmap.resolveMindMapNode

/** What node [id] stands for: the centre, or what its text references. */
internal fun mindMapScreenKindOf(
    tasks: List<Task>,
    notes: List<Note>,
    map: MutableState<MindMap>,
    id: String,
): MindMapNodeKind =
    if (id == MIND_MAP_CENTER_ID) MindMapNodeKind.Center
    else resolveMindMapNode(map.value.find(id)?.text.orEmpty(), tasks, notes)

/** The text a node shows; the centre shows the map note's title. */
internal fun mindMapScreenLabelOf(
    mapNote: Note?,
    emptyLabel: String,
    tasks: List<Task>,
    notes: List<Note>,
    map: MutableState<MindMap>,
    id: String,
): String =
    if (id == MIND_MAP_CENTER_ID) mapNote?.title ?: emptyLabel
    else mindMapScreenKindOf(tasks, notes, map, id).label(emptyLabel)

/** Writes the map through `saveRef[0]` when the user changed it and its text differs from [lastBody]. */
internal fun mindMapScreenSave(
    saveRef: Array<((MindMap) -> Unit)?>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
) {
    // userChanged is cleared only after a successful write. If saveRef has no callback yet, the
    // flag stays set, so a later call tries again.
    if (!userChanged.value) return
    val body = MindMapCodec.serialize(map.value)
    // lastBody is the last text written or sent with a project, so changes that were later undone
    // back to it cause no write.
    if (body == lastBody.value) return
    val save = saveRef[0] ?: return
    save(map.value)
    lastBody.value = body
    userChanged.value = false
}

/** Closes the picker and sets the map's project; the map's current text goes along with it. */
internal fun mindMapScreenSetProject(
    onSetProject: (String?, String?) -> Unit?,
    showProjectPicker: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
    projectId: String?,
) {
    // The picker closes before the callback runs.
    showProjectPicker.value = false
    val body = MindMapCodec.serialize(map.value)
    onSetProject(projectId, body)
    // Recording the text sent with the project makes a following save skip it unless the map
    // changes again.
    lastBody.value = body
}

/** Steps back to the map before the last edit; a selection that no longer exists is cleared. */
internal fun mindMapScreenUndo(
    history: SnapshotStateList<MindMap>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    selectedId: MutableState<String?>,
) {
    // With an empty history, undo does nothing.
    val previous = history.removeLastOrNull() ?: return
    map.value = previous
    // Marks the restored map as changed so the next save writes it.
    userChanged.value = true
    val selected = selectedId.value
    // The centre always exists, so only a selected branch that the older map lacks is cleared.
    if (selected != null && selected != MIND_MAP_CENTER_ID && previous.find(selected) == null) {
        selectedId.value = null
    }
}

/**
 * Map keys while no dialog is open and no branch is being edited: Tab adds a child, Enter a
 * sibling (both open it for typing as new), F2 edits the branch (or renames the map on the
 * centre), Delete/Backspace removes the branch, ↑↓ move the selection, ← collapses or goes to the
 * parent, → expands or goes to the first child, Ctrl/Cmd+Z undoes.
 */
internal fun mindMapScreenOnMapKey(
    dialogOpen: Boolean,
    selectedId: MutableState<String?>,
    history: SnapshotStateList<MindMap>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    collapsed: MutableState<Set<String>>,
    editing: MutableState<Pair<String, Boolean>?>,
    showRenameMap: MutableState<Boolean>,
    ev: KeyEvent,
): Boolean {
    // Only KeyDown is handled, and nothing while a dialog or inline edit is open. Returning false
    // leaves the key to other handlers.
    if (dialogOpen || editing.value != null || ev.type != KeyEventType.KeyDown) return false
    // Undo is checked before the selection, so it works even when nothing is selected.
    if ((ev.isCtrlPressed || ev.isMetaPressed) && ev.key == Key.Z) {
        mindMapScreenUndo(history, userChanged, map, selectedId)
        return true
    }
    val id = selectedId.value ?: return false
    val current = map.value
    val isCenter = id == MIND_MAP_CENTER_ID
    // The centre's children are the map's top-level branches.
    val children = if (isCenter) current.branches else current.find(id)?.children.orEmpty()

    // Every edit first records the map it replaces, so undo can return to it.
    fun edit(next: MindMap) {
        // An edit that leaves the map equal adds no undo step.
        if (next == current) return
        history.add(current)
        map.value = next
        userChanged.value = true
    }

    // Selects the new node and opens it for typing. The true flag marks it as new, while F2 passes
    // false.
    fun addAndEdit(next: MindMap, newId: String) {
        edit(next)
        selectedId.value = newId
        editing.value = newId to true
    }

    return when (ev.key) {
        Key.Tab -> {
            val node = MindMapNode(current.newId(), "")
            // The parent opens, so the new child is visible.
            collapsed.value -= id
            // A null parent adds the node as a top-level branch, which is what Tab does on the
            // centre.
            addAndEdit(current.addChild(id.takeUnless { isCenter }, node), node.id)
            true
        }
        Key.Enter, Key.NumPadEnter -> {
            val node = MindMapNode(current.newId(), "")
            // The centre has no siblings, so Enter there adds a top-level branch like Tab.
            addAndEdit(if (isCenter) current.addChild(null, node) else current.addSiblingAfter(id, node), node.id)
            true
        }
        Key.F2 -> {
            if (isCenter) showRenameMap.value = true else editing.value = id to false
            true
        }
        Key.Delete, Key.Backspace -> {
            if (isCenter) return false
            // The parent is looked up before the removal, because it can no longer be found
            // afterwards. A top-level branch falls back to the centre.
            selectedId.value = current.parentOf(id)?.id ?: MIND_MAP_CENTER_ID
            edit(current.remove(id))
            true
        }
        Key.DirectionUp, Key.DirectionDown -> {
            val rows = visibleIds(current, collapsed.value)
            val at = rows.indexOf(id)
            val step = if (ev.key == Key.DirectionDown) 1 else -1
            // The index is clamped, so Up on the first row and Down on the last row keep the
            // selection where it is.
            selectedId.value = rows[(at + step).coerceIn(0, rows.lastIndex)]
            true
        }
        Key.DirectionLeft -> {
            // Left first collapses an open node that has children, and only then moves to the
            // parent. On the centre, nothing moves, but the key is still consumed.
            if (children.isNotEmpty() && id !in collapsed.value) collapsed.value += id
            else if (!isCenter) selectedId.value = current.parentOf(id)?.id ?: MIND_MAP_CENTER_ID
            true
        }
        Key.DirectionRight -> {
            if (id in collapsed.value) collapsed.value -= id
            else children.firstOrNull()?.let { selectedId.value = it.id }
            true
        }
        else -> false
    }
}

/** Ids in outline order: the centre, then the nodes depth-first, skipping collapsed subtrees. */
private fun visibleIds(map: MindMap, collapsed: Set<String>): List<String> = buildList {
    // A collapsed id adds its own row but none of its descendants, which matches what the layout
    // draws.
    fun walk(id: String, nodes: List<MindMapNode>) {
        add(id)
        if (id !in collapsed) nodes.forEach { walk(it.id, it.children) }
    }
    walk(MIND_MAP_CENTER_ID, map.branches)
}
