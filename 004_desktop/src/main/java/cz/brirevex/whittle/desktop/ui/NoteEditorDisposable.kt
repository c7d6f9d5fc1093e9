package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.ui.UndoHistory

/**
 * As a DisposableEffect result, this commits the note when the editor leaves composition or its
 * keys change.
 */
class NoteEditorDisposable(
    private val history: UndoHistory,
    private val bodyState: MutableState<*>,
    private val tagsState: MutableState<*>,
    private val onSave: Function1<*, *>,
    private val currentNoteState: MutableState<*>,
) : DisposableEffectResult {
  /* Flush synchronously on the way out so pending edits still land. */
  override fun dispose() = commitNow(history, bodyState, tagsState, onSave, currentNoteState)
}
