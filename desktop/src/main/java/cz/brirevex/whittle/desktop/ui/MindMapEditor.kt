/*
 * Edits a mind map stored in a note. MindMapEditorState parses the note body once and owns every
 * change: edit records each new map as an undo step and saves it at once, while restore does the
 * same for undo and redo without recording. MindMapEditor lays the map out from measured label
 * sizes and draws edges on a canvas, with each node as a box inside one zoomed and panned layer.
 * Keys go through mindMapKey and wheel input through trackMapPointer, and zoom and pan are kept
 * per map through MapViewStore.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.filled.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cz.brirevex.whittle.core.model.Folder
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.MindMapCodec
import cz.brirevex.whittle.core.model.MindMapNode
import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.core.storage.AppSettingsRepository
import cz.brirevex.whittle.core.storage.FolderRepository
import cz.brirevex.whittle.core.storage.NoteRepository
import cz.brirevex.whittle.core.storage.TaskRepository
import cz.brirevex.whittle.ui.UndoHistory
import cz.brirevex.whittle.ui.mindmap.MIND_MAPS_FOLDER
import cz.brirevex.whittle.ui.mindmap.MIND_MAP_CENTER_ID
import cz.brirevex.whittle.ui.mindmap.MapViewStore
import cz.brirevex.whittle.ui.mindmap.MindMapLayout
import cz.brirevex.whittle.ui.mindmap.MindMapLinkPickerDialog
import cz.brirevex.whittle.ui.mindmap.MindMapNodeKind
import cz.brirevex.whittle.ui.mindmap.PlacedNode
import cz.brirevex.whittle.ui.mindmap.label
import cz.brirevex.whittle.ui.mindmap.layoutMindMap
import cz.brirevex.whittle.ui.mindmap.mindMapNodeColors
import cz.brirevex.whittle.ui.mindmap.planNewMindMap
import cz.brirevex.whittle.ui.mindmap.resolveMindMapNode
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val EMPTY_NODE_LABEL = "…"
/**
 * The wrap width for measuring labels: a longer label wraps onto more lines and its box grows
 * taller, not wider. With the padding and 1 dp of slack, the widest box is 220 + 24 + 1 = 245 dp.
 */
private val NODE_MAX_WIDTH = 220.dp
/**
 * Used both when measuring a box for the layout and as the node's real padding, so the drawn text
 * fits the measured size.
 */
private val NODE_PADDING_H = 12.dp
private val NODE_PADDING_V = 8.dp
private val NODE_SHAPE = RoundedCornerShape(8.dp)

/**
 * One open map: its tree, undo history, selection, the node being typed and the view (zoom/pan).
 * Every edit is one undo step and is saved at once through [saveMindMapEditor]; [SaveOnDispose]
 * catches whatever is still unsaved when the editor goes.
 */
internal class MindMapEditorState(
    note: Note,
    val isAlive: (String) -> Boolean,
    val onSave: (Note) -> Unit,
    private val viewStore: MapViewStore?,
) {
    // Fixed for this state's life: MindMapEditor wraps itself in key(note.path), so another path
    // gets a new state.
    val path = note.path
    /** The newest copy of the map note; the saved note is this one with the new body. */
    val noteRef = arrayOf<Note?>(note)
    // Parsed once. Afterwards it changes only through edit and restore, so a newer note body is
    // not read back into an open map.
    val map = mutableStateOf(MindMapCodec.parse(note.rawMarkdown))
    val lastBody = mutableStateOf(note.rawMarkdown)
    val userChanged = mutableStateOf(false)
    // Starts from the parsed map. edit records each new map into it, and undo and redo hand back
    // earlier or later maps to restore.
    val history = UndoHistory(map.value)
    // May hold MIND_MAP_CENTER_ID. While it is null, map keys handle only the Ctrl/Cmd shortcuts
    // and Esc.
    val selectedId = mutableStateOf<String?>(null)
    // At most one node is typed at a time, and while this is set mindMapKey ignores every key.
    val editingId = mutableStateOf<String?>(null)
    /** The text being typed into [editingId]. */
    val draft = mutableStateOf(TextFieldValue())
    /** The node just added and still being typed: Esc on it while empty takes it back. */
    private var addedId: String? = null

    private val savedView = viewStore?.load(path)
    val zoom = mutableStateOf(savedView?.zoom ?: 1f)
    val pan = mutableStateOf<Offset?>(savedView?.let { Offset(it.panX, it.panY) } ?: Offset.Zero)
    // Raised by every zoom, pan and reset here and handed to the pinch collector. saveView passes
    // it on with zoom and pan.
    val viewMoved = mutableStateOf(false)

    fun save() = saveMindMapEditor(isAlive, path, noteRef, onSave, userChanged, map, lastBody)

    /** Makes [next] the map as one undo step and saves it; an edit that changes nothing is dropped. */
    fun edit(next: MindMap) {
        // When next equals the current map, no undo step is recorded and nothing is saved, for
        // example when a node is renamed to its own text.
        if (next == map.value) return
        history.record(next)
        map.value = next
        userChanged.value = true
        save()
    }

    /** Adds an empty node under [parentId] (the centre = a top-level branch) and opens it for typing. */
    fun addChild(parentId: String): String? {
        val node = MindMapNode(map.value.newId(), "")
        // The centre's id becomes a null parent, which addChild takes as the top level.
        edit(map.value.addChild(parentId.takeUnless { it == MIND_MAP_CENTER_ID }, node))
        return opened(node.id)
    }

    /** Adds an empty node right after [id] (on the centre: a top-level branch) and opens it for typing. */
    fun addSibling(id: String): String? {
        if (id == MIND_MAP_CENTER_ID) return addChild(id)
        val node = MindMapNode(map.value.newId(), "")
        edit(map.value.addSiblingAfter(id, node))
        return opened(node.id)
    }

    private fun opened(id: String): String? {
        // If the add left no such node, edit changed nothing, so there is nothing to type into and
        // null is returned.
        if (map.value.find(id) == null) return null
        // startEditing clears addedId, so it must run before addedId is set here.
        startEditing(id)
        addedId = id
        return id
    }

    fun startEditing(id: String) {
        if (id == MIND_MAP_CENTER_ID) return
        val text = map.value.find(id)?.text ?: return
        // The whole text starts selected, so typing replaces it; for "Plan" the selection is 0..4.
        draft.value = TextFieldValue(text, TextRange(0, text.length))
        selectedId.value = id
        editingId.value = id
        addedId = null
    }

    /** Ends typing in node [id]: [save] renames it to [text] (Enter, Tab, focus lost), else it is left as it was (Esc). */
    fun finishEditing(id: String, text: String, save: Boolean) {
        // Drops a second call for a node no longer being typed. Esc ends editing and then moves
        // focus to the map, and the field's focus loss calls this again with save true. Without
        // this check, that call would store the text Esc was meant to discard.
        if (editingId.value != id) return
        editingId.value = null
        // The text is trimmed, so "  Plan " is stored as "Plan". Otherwise, Esc on the node just
        // added, still empty in the map, undoes the add step itself.
        if (save) edit(map.value.rename(id, text.trim()))
        else if (id == addedId && map.value.find(id)?.text.isNullOrEmpty()) undo()
        addedId = null
    }

    fun delete(id: String) {
        if (id == MIND_MAP_CENTER_ID) return
        // The parent is looked up before removal. A node without a parent hands the selection to
        // the centre, so keys keep working after a delete.
        selectedId.value = map.value.parentOf(id)?.id ?: MIND_MAP_CENTER_ID
        edit(map.value.remove(id))
    }

    /**
     * Node [id] dropped at ([x], [y]) of [layout] (dp, as MapNodeDragHandler reports): onto another
     * node it becomes that node's last child, onto the centre the last top-level branch; elsewhere
     * (or back onto itself) nothing changes.
     */
    fun drop(id: String, x: Float, y: Float, layout: MindMapLayout) {
        // Coordinates are in layout dp. If nothing is hit, or only the dragged node itself, the
        // method ends here without an edit.
        val target = layout.nodeAt(x, y)?.takeIf { it.id != id } ?: return
        // An index of Int.MAX_VALUE places the node after all of the target's children.
        edit(map.value.move(id, target.id.takeUnless { it == MIND_MAP_CENTER_ID }, Int.MAX_VALUE))
    }

    fun indent(id: String) = edit(map.value.indent(id))
    fun outdent(id: String) = edit(map.value.outdent(id))
    fun shift(id: String, delta: Int) = edit(map.value.shift(id, delta))

    /** Binds node [id] to a task or note: its text becomes the picked `[[…]]` link. */
    fun link(id: String, link: String) = edit(map.value.rename(id, link))

    /** Makes [parentId] a second parent of [childId], or removes that link when it is there. */
    fun toggleParentLink(parentId: String, childId: String) {
        // extraEdges lists (parent, child) pairs. A pair already there is removed, so the same two
        // clicks link and then unlink.
        val current = map.value
        edit(
            if ((parentId to childId) in current.extraEdges()) current.unlinkParent(parentId, childId)
            else current.linkParent(parentId, childId)
        )
    }

    fun undo() { history.undo()?.let(::restore) }
    fun redo() { history.redo()?.let(::restore) }

    // Replaces the map without recording it, so redo keeps its steps. Typing stops because the
    // typed node may be gone, and a selection pointing at a vanished node is cleared; a selected
    // centre is kept.
    private fun restore(restored: MindMap) {
        map.value = restored
        userChanged.value = true
        editingId.value = null
        val selected = selectedId.value
        if (selected != null && selected != MIND_MAP_CENTER_ID && restored.find(selected) == null) selectedId.value = null
        save()
    }

    /** Zooms by [factor] (clamped 0.3..3 like the trackpad) keeping the point [around] of the view in place. */
    fun zoomBy(factor: Float, around: Offset) {
        val old = zoom.value
        // For example, 2.8 × 1.25 = 3.5 is held at 3. Once at 3, zooming in again gives a ratio of
        // 1 and pan stays as it is.
        val new = (old * factor).coerceIn(0.3f, 3f)
        // The screen position is pan + zoom × map point, as the graphics layer applies it, so
        // scaling the distance from around by new/old keeps the map point under around still. E.g.
        // zoom 1, pan 0, around (100,100), factor 2: pan becomes (-100,-100), and map point
        // (100,100) still shows at 2 × 100 − 100 = 100.
        pan.value = around - (around - (pan.value ?: Offset.Zero)) * (new / old)
        zoom.value = new
        viewMoved.value = true
    }

    fun panBy(delta: Offset) {
        // Pan is in screen pixels and is applied apart from the scale, so a drag moves the map
        // exactly as far as the pointer at any zoom.
        pan.value = (pan.value ?: Offset.Zero) + delta
        viewMoved.value = true
    }

    fun resetView() {
        zoom.value = 1f
        pan.value = Offset.Zero
        viewMoved.value = true
    }

    /** Stores zoom/pan for this map once the view has rested 400 ms. */
    suspend fun saveView() = saveMapViewAfterPause(viewMoved, pan, viewStore, path, zoom)
}

/**
 * Plans a new mind map titled [title] in [folder] ("Mind maps" when null or the root) with
 * [planNewMindMap], writes it with its missing folders and returns the note written.
 */
suspend fun createMindMap(
    title: String,
    folder: String?,
    projectId: String?,
    notes: List<Note>,
    folders: List<Folder>,
    noteRepository: NoteRepository,
    folderRepository: FolderRepository,
    now: Instant = Clock.System.now(),
): Note {
    // Both null and an empty folder fall back to MIND_MAPS_FOLDER; any other folder is used as
    // given.
    val plan = planNewMindMap(title, notes, folders, now, projectId, folder?.takeIf { it.isNotEmpty() } ?: MIND_MAPS_FOLDER)
    upsertNewNote(plan, noteRepository, folderRepository)
    return plan.note
}

/** Asks for a new map's title; Enter or "Create" hands the trimmed, non-blank title to [onCreate]. */
@Composable
fun NewMindMapDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    val title = remember { mutableStateOf("") }
    // Create stays disabled for a blank title and hands the title over trimmed; Enter goes through
    // NewMapTitleKeyHandler.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New mind map") },
        text = {
            val focus = remember { FocusRequester() }
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                singleLine = true,
                placeholder = { Text("Title") },
                modifier = Modifier.focusRequester(focus).onPreviewKeyEvent(NewMapTitleKeyHandler(onCreate, title)),
            )
            LaunchedEffect(Unit) { requestEditorFocus(focus) }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(title.value.trim()) }, enabled = title.value.isNotBlank()) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The mind-map canvas for NotesPane's `mapEditor` slot: the map note [note] laid out as a tree
 * around its title, edited in place and saved back into the note (frontmatter kept) on every edit.
 * [notes] are all notes (links to notes, the link picker); tasks come from [taskRepository].
 */
@Composable
fun MindMapEditor(
    note: Note,
    notes: List<Note>,
    noteRepository: NoteRepository,
    taskRepository: TaskRepository,
    appSettings: AppSettingsRepository,
    scope: CoroutineScope,
    modifier: Modifier = Modifier,
) = key(note.path) {
    // Starts empty, so until the first emission every task link resolves against no tasks.
    val tasks by remember(taskRepository) { taskRepository.observeAll() }.collectAsState(emptyList())
    // isAlive is captured once with the state. Reading notes through this lets it answer from the
    // newest list, so it reports false once the map's note has left the list.
    val currentNotes by rememberUpdatedState(notes)
    val viewStore = remember(appSettings) { MapViewStore.of(appSettings::getMapView, appSettings::setMapView) }
    // No keys: there is one state per path, since the surrounding key(note.path) recreates it.
    // Saves are launched in the caller's scope.
    val state = remember {
        MindMapEditorState(
            note,
            isAlive = { path -> currentNotes.any { it.path == path } },
            onSave = { scope.launch { noteRepository.upsert(it) } },
            viewStore = viewStore,
        )
    }
    // Runs after each successful composition, so saves use the newest note rather than the one the
    // state was built from.
    SideEffect { state.noteRef[0] = note }
    // The effect's dispose step runs when this editor leaves composition, including a switch to
    // another path. It gets the same pieces that save uses.
    DisposableEffect(state) {
        SaveOnDispose(state.isAlive, state.path, state.noteRef, state.onSave, state.userChanged, state.map, state.lastBody)
    }
    // Set by trackMapPointer on enter and exit and handed to the pinch collector with zoom and
    // viewMoved.
    val overMap = remember { mutableStateOf(false) }
    LaunchedEffect(state) { TrackpadMagnify.events.collect(ZoomStepCollector(overMap, state.zoom, state.viewMoved)) }
    // Every zoom or pan change relaunches this effect and cancels the waiting save, so only a view
    // that has come to rest gets stored. A drag of many steps is stored once, at its end.
    LaunchedEffect(state.zoom.value, state.pan.value) { state.saveView() }

    val mapFocus = remember { FocusRequester() }
    val pickLinkFor = remember { mutableStateOf<String?>(null) }
    // The id of the node waiting for a second parent. The next node click decides it, and a
    // background click cancels.
    val pickParentFor = remember { mutableStateOf<String?>(null) }
    val map = state.map.value
    // A node's kind comes from its text, resolved against the current tasks and notes; the centre
    // is always Center.
    val kindOf = { id: String ->
        if (id == MIND_MAP_CENTER_ID) MindMapNodeKind.Center
        else resolveMindMapNode(map.find(id)?.text.orEmpty(), tasks, notes)
    }
    val labelOf = { id: String -> if (id == MIND_MAP_CENTER_ID) note.title else kindOf(id).label(EMPTY_NODE_LABEL) }
    val nodeStyle = MaterialTheme.typography.bodyMedium
    val centerStyle = MaterialTheme.typography.titleMedium
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Read here so the layout below is recomputed on every keystroke and the typed node's box
    // grows with its draft.
    val editingId = state.editingId.value
    val draftText = state.draft.value.text
    // Recomputed whenever the map, the tasks or notes behind the labels, the title, the density,
    // the text styles or the typed draft change.
    val layout = remember(map, tasks, notes, note.title, density, nodeStyle, centerStyle, editingId, draftText) {
        // Node boxes in dp: the label wrapped at NODE_MAX_WIDTH plus padding (1 dp slack so it wraps the same when drawn).
        fun sizeOf(text: String, style: TextStyle): Pair<Float, Float> = with(density) {
            // For example, text measuring 100 × 20 dp gives a box of 100 + 24 + 1 = 125 by 20 + 16
            // = 36 dp.
            val size = measurer.measure(text, style, constraints = Constraints(maxWidth = NODE_MAX_WIDTH.roundToPx())).size
            (size.width.toDp() + NODE_PADDING_H * 2 + 1.dp).value to (size.height.toDp() + NODE_PADDING_V * 2).value
        }
        // The node being typed grows with its text (plus room for the cursor).
        layoutMindMap(map, sizeOf(note.title, centerStyle), { sizeOf(if (it.id == editingId) "$draftText  " else labelOf(it.id), nodeStyle) })
    }
    // Drop callbacks read this at drop time, so a drag is hit-tested against the layout now on
    // screen, not the one present when its handler was made.
    val currentLayout = rememberUpdatedState(layout)

    Column(modifier.fillMaxSize()) {
        MindMapToolbar(state, pickLinkFor, pickParentFor)
        if (pickParentFor.value != null) {
            Text(
                "Click the node to add as a second parent (click a linked one to remove it; Esc cancels).",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        // The viewport clips the scaled content and holds the key handler. Its three pointer
        // handlers split the work: a background tap clears the selection and any picking, a drag
        // pans, and trackMapPointer handles the wheel and enter/exit.
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds()
                .focusRequester(mapFocus).focusable()
                .onKeyEvent { mindMapKey(state, pickParentFor, it) }
                .pointerInput(state) {
                    detectTapGestures {
                        state.selectedId.value = null
                        pickParentFor.value = null
                        mapFocus.requestFocus()
                    }
                }
                .pointerInput(state) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        state.panBy(drag)
                    }
                }
                .pointerInput(state) { trackMapPointer(state, overMap) },
        ) {
            // unbounded lets the content be larger than the viewport. Translation plus scale from
            // the top-left origin puts a map point p at pan + zoom × p, which the arithmetic in
            // zoomBy relies on.
            Box(
                Modifier.wrapContentSize(Alignment.TopStart, unbounded = true)
                    .graphicsLayer {
                        val pan = state.pan.value ?: Offset.Zero
                        translationX = pan.x
                        translationY = pan.y
                        scaleX = state.zoom.value
                        scaleY = state.zoom.value
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                    .size(layout.width.dp, layout.height.dp),
            ) {
                MindMapEdges(layout, map.extraEdges(), Modifier.fillMaxSize())
                for (placed in layout.nodes) {
                    // Keyed by id, so each node keeps its remembered drag state when the layout
                    // reorders nodes.
                    key(placed.id) {
                        MindMapNodeBox(
                            state, placed, labelOf(placed.id), kindOf(placed.id),
                            if (placed.id == MIND_MAP_CENTER_ID) centerStyle else nodeStyle,
                            currentLayout, mapFocus,
                            onTap = {
                                val child = pickParentFor.value
                                if (child != null) {
                                    // The tapped node becomes the second parent of the waiting
                                    // node, or stops being one.
                                    state.toggleParentLink(placed.id, child)
                                    pickParentFor.value = null
                                } else {
                                    state.selectedId.value = placed.id
                                }
                                mapFocus.requestFocus()
                            },
                        )
                    }
                }
            }
        }
    }
    pickLinkFor.value?.let { id ->
        MindMapLinkPickerDialog(
            notes = notes.filter { it.path != note.path },
            tasks = tasks,
            onDismiss = { pickLinkFor.value = null },
            onPick = {
                state.link(id, it)
                pickLinkFor.value = null
            },
        )
    }
}

/**
 * Map keys while no node is being typed: Tab adds a child, Enter a sibling, F2 edits, Delete /
 * Backspace removes, Alt+→/← indent/outdent, Alt+↑/↓ move among siblings, Ctrl/Cmd+Z undo,
 * Shift+Ctrl/Cmd+Z or Ctrl/Cmd+Y redo, Esc cancels picking a second parent.
 */
private fun mindMapKey(state: MindMapEditorState, pickParentFor: MutableState<String?>, ev: KeyEvent): Boolean {
    // Only key-down counts, and nothing counts while a node is being typed. Keys the text field
    // leaves unconsumed, such as Backspace, therefore never delete or add nodes.
    if (ev.type != KeyEventType.KeyDown || state.editingId.value != null) return false
    // Handled before the selection check, so undo and redo work with nothing selected; other
    // Ctrl/Cmd combinations are left unconsumed.
    if (ev.isCtrlPressed || ev.isMetaPressed) {
        when (ev.key) {
            Key.Z -> if (ev.isShiftPressed) state.redo() else state.undo()
            Key.Y -> state.redo()
            else -> return false
        }
        return true
    }
    if (ev.key == Key.Escape && pickParentFor.value != null) {
        pickParentFor.value = null
        return true
    }
    val id = state.selectedId.value ?: return false
    when {
        ev.isAltPressed && ev.key == Key.DirectionRight -> state.indent(id)
        ev.isAltPressed && ev.key == Key.DirectionLeft -> state.outdent(id)
        ev.isAltPressed && ev.key == Key.DirectionUp -> state.shift(id, -1)
        ev.isAltPressed && ev.key == Key.DirectionDown -> state.shift(id, 1)
        // Tab and Enter match whatever other modifiers are held. With the centre selected, both
        // add a top-level branch.
        ev.key == Key.Tab -> state.addChild(id)
        ev.key == Key.Enter || ev.key == Key.NumPadEnter -> state.addSibling(id)
        ev.key == Key.F2 -> state.startEditing(id)
        // On the centre, delete does nothing, yet the key still counts as handled.
        ev.key == Key.Delete || ev.key == Key.Backspace -> state.delete(id)
        else -> return false
    }
    return true
}

/** Pointer over the map (for the trackpad pinch), wheel pans, Ctrl/Cmd+wheel zooms at the pointer. */
private suspend fun PointerInputScope.trackMapPointer(state: MindMapEditorState, overMap: MutableState<Boolean>) =
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                PointerEventType.Enter -> overMap.value = true
                PointerEventType.Exit -> overMap.value = false
                PointerEventType.Scroll -> {
                    val change = event.changes.first()
                    val delta = change.scrollDelta
                    if (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed) {
                        // Wheel up (negative y) zooms in by 1.1 and wheel down by 1/1.1 ≈ 0.91,
                        // around the pointer in viewport pixels. A purely sideways scroll with
                        // Ctrl/Cmd held does nothing.
                        if (delta.y != 0f) state.zoomBy(if (delta.y < 0) 1.1f else 1 / 1.1f, change.position)
                    } else {
                        // One wheel unit is 40 px, reversed: a step down (y = 1) moves the map up
                        // by 40 px.
                        state.panBy(delta * -40f)
                    }
                    change.consume()
                }
            }
        }
    }

@Composable
private fun MindMapToolbar(
    state: MindMapEditorState,
    pickLinkFor: MutableState<String?>,
    pickParentFor: MutableState<String?>,
) {
    // selected may be the centre, and node is the same value without it. So only + Child works on
    // the centre; the rest need a real node.
    val selected = state.selectedId.value
    val node = selected?.takeUnless { it == MIND_MAP_CENTER_ID }
    // The buttons take no focus, so map keys (Ctrl+Z, Alt+arrows, Delete) still work after a click.
    Row(
        Modifier.fillMaxWidth().focusProperties { canFocus = false }.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = { selected?.let(state::addChild) }, enabled = selected != null) { Text("+ Child") }
        TextButton(onClick = { node?.let(state::addSibling) }, enabled = node != null) { Text("+ Sibling") }
        ToolbarIcon(Icons.AutoMirrored.Filled.FormatIndentIncrease, "Indent", node != null) { node?.let(state::indent) }
        ToolbarIcon(Icons.AutoMirrored.Filled.FormatIndentDecrease, "Outdent", node != null) { node?.let(state::outdent) }
        ToolbarIcon(Icons.Filled.Link, "Link to task or note", node != null) { pickLinkFor.value = node }
        ToolbarIcon(Icons.Filled.AddLink, "Second parent", node != null) { pickParentFor.value = node }
        ToolbarIcon(Icons.Filled.Delete, "Delete", node != null) { node?.let(state::delete) }
        ToolbarIcon(Icons.AutoMirrored.Filled.Undo, "Undo", state.history.canUndo) { state.undo() }
        ToolbarIcon(Icons.AutoMirrored.Filled.Redo, "Redo", state.history.canRedo) { state.redo() }
        Spacer(Modifier.weight(1f))
        // The toolbar zooms around the viewport's top-left corner, which stays fixed: from 1 it
        // goes to 0.8 or 1.25.
        ToolbarIcon(Icons.Filled.ZoomOut, "Zoom out", true) { state.zoomBy(1 / 1.25f, Offset.Zero) }
        // Shows the zoom as a percentage, e.g. 1.25 as "125 %"; clicking it resets the view.
        TextButton(onClick = state::resetView) { Text("${(state.zoom.value * 100).roundToInt()} %") }
        ToolbarIcon(Icons.Filled.ZoomIn, "Zoom in", true) { state.zoomBy(1.25f, Offset.Zero) }
    }
}

@Composable
private fun ToolbarIcon(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
}

/** Tree edges as curves from parent to child, second-parent links as dashed lines. */
@Composable
private fun MindMapEdges(layout: MindMapLayout, extraEdges: List<Pair<String, String>>, modifier: Modifier) {
    val treeColor = MaterialTheme.colorScheme.outline
    val linkColor = MaterialTheme.colorScheme.tertiary
    Canvas(modifier) {
        val stroke = 1.5.dp.toPx()
        // One curve per node whose parent is in the layout; the centre and nodes with an unplaced
        // parent are skipped.
        for (child in layout.nodes) {
            val parent = child.parentId?.let(layout::get) ?: continue
            val from = Offset(parent.box.right.dp.toPx(), parent.box.centerY.dp.toPx())
            val to = Offset(child.box.x.dp.toPx(), child.box.centerY.dp.toPx())
            // Both control points share the middle x, so the curve leaves and enters horizontally.
            // E.g. from (100, 50) to (200, 90) the controls are (150, 50) and (150, 90).
            val midX = (from.x + to.x) / 2
            val path = Path().apply {
                moveTo(from.x, from.y)
                cubicTo(midX, from.y, midX, to.y, to.x, to.y)
            }
            drawPath(path, treeColor, style = Stroke(stroke))
        }
        val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
        // Second-parent links run from centre to centre, and a pair naming a node not in the
        // layout is skipped.
        for ((parentId, childId) in extraEdges) {
            val parent = layout.get(parentId)?.box ?: continue
            val child = layout.get(childId)?.box ?: continue
            drawLine(
                linkColor,
                Offset(parent.centerX.dp.toPx(), parent.centerY.dp.toPx()),
                Offset(child.centerX.dp.toPx(), child.centerY.dp.toPx()),
                strokeWidth = stroke,
                pathEffect = dash,
            )
        }
    }
}

@Composable
private fun MindMapNodeBox(
    state: MindMapEditorState,
    placed: PlacedNode,
    label: String,
    kind: MindMapNodeKind,
    style: TextStyle,
    layout: State<MindMapLayout>,
    mapFocus: FocusRequester,
    onTap: () -> Unit,
) {
    val (background, content) = mindMapNodeColors(kind)
    val grabPoint = remember { mutableStateOf(Offset.Zero) }
    val dragOffset = remember { mutableStateOf<Offset?>(null) }
    val density = LocalDensity.current
    // The tap handler below is keyed on the id only and keeps its first lambda. Reading through
    // this state makes each tap call the newest onTap, which sees the current pick mode.
    val currentOnTap by rememberUpdatedState(onTap)
    // The centre stays put; dragging it pans the map instead.
    val drag = if (placed.id == MIND_MAP_CENTER_ID) Modifier else Modifier.pointerInput(
        placed,
        MapNodeDragHandler(
            onSelect = {
                state.selectedId.value = placed.id
                mapFocus.requestFocus()
            },
            grabPoint = grabPoint,
            dragOffset = dragOffset,
            density = density,
            onDrop = { x, y -> state.drop(placed.id, x, y, layout.value) },
            placed = placed,
        ),
    )
    val selection = if (state.selectedId.value == placed.id) {
        Modifier.border(2.dp, MaterialTheme.colorScheme.primary, NODE_SHAPE)
    } else {
        Modifier
    }
    Box(
        Modifier
            .offset {
                // Read while placing, so a drag moves just this box without recomposition or a new
                // layout. The dp position is turned into pixels before the drag offset, already in
                // pixels, is added.
                val moved = dragOffset.value ?: Offset.Zero
                IntOffset((placed.box.x.dp.toPx() + moved.x).roundToInt(), (placed.box.y.dp.toPx() + moved.y).roundToInt())
            }
            .zIndex(if (dragOffset.value != null) 1f else 0f)
            .size(placed.box.width.dp, placed.box.height.dp)
            .clip(NODE_SHAPE)
            .background(background)
            .then(selection)
            .pointerInput(placed.id) {
                // With onDoubleTap set, a single tap is reported only after the double-tap window
                // has passed, so selecting lags a little, while a double tap opens typing.
                detectTapGestures(onTap = { currentOnTap() }, onDoubleTap = { state.startEditing(placed.id) })
            }
            .then(drag)
            .padding(horizontal = NODE_PADDING_H, vertical = NODE_PADDING_V),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (state.editingId.value == placed.id) {
            NodeTextField(state, placed.id, style, content, mapFocus)
        } else {
            Text(label, style = style, color = content)
        }
    }
}

/** The node's text in place: Enter keeps it, Esc drops the change, Tab keeps it and adds a child. */
@Composable
private fun NodeTextField(state: MindMapEditorState, id: String, style: TextStyle, color: Color, mapFocus: FocusRequester) {
    // This is the draft in the state, not a local copy; the layout reads it too, so the box widens
    // as characters are typed.
    val text = state.draft
    val focus = remember { FocusRequester() }
    // True once the field has had focus. The first focus report arrives unfocused, before the
    // request below lands, and without this flag it would end editing at once.
    val focused = remember { mutableStateOf(false) }
    // Focus goes back to the map afterwards, so map keys work again.
    val finish: (Boolean) -> Unit = { save ->
        state.finishEditing(id, text.value.text, save)
        mapFocus.requestFocus()
    }
    // Tab saves the rename as one undo step and adds the child as another, so the first undo takes
    // back the child.
    BasicTextField(
        value = text.value,
        onValueChange = { text.value = it },
        singleLine = true,
        textStyle = style.copy(color = color),
        cursorBrush = SolidColor(color),
        modifier = Modifier.fillMaxWidth().focusRequester(focus)
            .onFocusChanged {
                // Clicking elsewhere keeps what was typed.
                if (focused.value && !it.isFocused) state.finishEditing(id, text.value.text, true)
                focused.value = it.isFocused
            }
            .onPreviewKeyEvent(
                EditKeyHandler(
                    onFinishEditing = finish,
                    onTabWhileEditing = {
                        finish(true)
                        state.addChild(id)
                    },
                ),
            ),
    )
    LaunchedEffect(Unit) { requestEditorFocus(focus) }
}
