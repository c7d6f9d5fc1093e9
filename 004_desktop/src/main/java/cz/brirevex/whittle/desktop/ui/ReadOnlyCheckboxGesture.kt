package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.TextLayoutResult

import cz.brirevex.whittle.ui.LiveMarkdown

/**
 * Same hit-test as the editor, but the offset goes to the callback instead of being applied to the
 * body.
 */
private class ReadOnlyCheckboxGesture(
    private val layoutState: MutableState<TextLayoutResult?>,
    private val currentLiveState: State<LiveMarkdown>,
    private val onToggleCheckbox: (Int) -> Unit,
) : suspend AwaitPointerEventScope.() -> Unit {
  /**
   * Handles one press per call, with no loop of its own.
   */
  override suspend operator fun invoke(scope: AwaitPointerEventScope) =
      with(scope) {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // No layout means no hit-test; nothing is consumed.
        val layout = layoutState.value ?: return@with
        val lineStarts = checkboxAt(layout, currentLiveState.value, down.position)
            ?: return@with
        down.consume()
        val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
        if (up != null) {
          up.consume()
          onToggleCheckbox(lineStarts)
        }
      }
}
