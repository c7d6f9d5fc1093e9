/*
 * Commits the note editor's pending edits when the DisposableEffect that returns this object
 * leaves composition, by passing its undo history, states, save callback and current note to
 * noteEditorCommitNow.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.model.Note
import cz.brirevex.whittle.ui.UndoHistory

/**
 * Keeps the MutableState holders rather than their values, so whatever they hold at disposal is
 * what gets committed.
 */
internal class NoteEditorDisposable(
    private val history: UndoHistory<NoteDraft>,
    private val bodyState: MutableState<String>,
    private val tagsState: MutableState<Set<String>>,
    private val onSave: (Note) -> Unit,
    private val currentNoteState: MutableState<Note>,
) : DisposableEffectResult {
  /* Flush synchronously on the way out so pending edits still land. */
  override fun dispose() = noteEditorCommitNow(history, bodyState, tagsState, onSave, currentNoteState)
}
