package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.MindMap
import cz.brirevex.whittle.core.model.MindMapCodec
import cz.brirevex.whittle.core.model.Note
import kotlin.time.Clock

/** Uloží konec editace při zrušení efektu. */
internal class SaveOnDispose(
    private val isAlive: (String) -> Boolean,
    private val path: String,
    private val noteRef: Array<Note?>,
    private val onSave: (Note) -> Unit,
    private val userChanged: MutableState<Boolean>,
    private val map: MutableState<MindMap>,
    private val lastBody: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the owning effect is disposed, so edits still held in these states go through
        // saveMindMapEditor without a separate save action.
        saveMindMapEditor(
            isAlive = isAlive,
            path = path,
            noteRef = noteRef,
            onSave = onSave,
            userChanged = userChanged,
            map = map,
            lastBody = lastBody,
        )
    }
}

/**
 * Saves the map of the note at [path] when the user changed it and the note still exists: the
 * serialized map becomes the note body, and nothing is written when it equals [lastBody].
 */
internal fun saveMindMapEditor(
    isAlive: (String) -> Boolean,
    path: String,
    noteRef: Array<Note?>,
    onSave: (Note) -> Unit,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
) {
    if (!userChanged.value || !isAlive(path)) return
    val note = noteRef[0] ?: return
    val body = MindMapCodec.serialize(map.value)
    if (body == lastBody.value) return
    onSave(note.copy(rawMarkdown = body, updatedAt = Clock.System.now()))
    lastBody.value = body
}
