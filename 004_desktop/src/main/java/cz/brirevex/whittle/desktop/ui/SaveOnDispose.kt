package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.Note

/** Uloží konec editace při zrušení efektu. */
private class SaveOnDispose(
    private val isAlive: (String) -> Boolean,
    private val path: String,
    private val noteRef: Array<Note?>,
    private val onSave: (Note) -> Unit,
    private val userChanged: MutableState<Boolean>,
    private val map: MutableState<MindMapConfig>,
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
