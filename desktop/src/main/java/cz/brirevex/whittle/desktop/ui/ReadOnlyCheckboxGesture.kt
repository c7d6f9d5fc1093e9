/*
 * Turns a press and release on a rendered markdown checkbox into a call to onToggleCheckbox with
 * that checkbox's line, without editing any text here.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

import cz.brirevex.whittle.ui.LiveMarkdown

internal class ReadOnlyCheckboxGesture(
    private val layoutState: MutableState<TextLayoutResult?>,
    private val currentLiveState: State<LiveMarkdown>,
    private val onToggleCheckbox: (Int) -> Unit,
) : PointerInputEventHandler {
  /**
   * Handles one press per gesture.
   */
  override suspend fun PointerInputScope.invoke() =
      awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val layout = layoutState.value ?: return@awaitEachGesture
        // A null from checkboxAt means the press missed every checkbox, so the event is left
        // unconsumed for other handlers.
        val line = checkboxAt(layout, currentLiveState.value, down.position)
            ?: return@awaitEachGesture
        down.consume()
        val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
        // A null up means the gesture was cancelled, so the consumed press toggles nothing.
        if (up != null) {
          up.consume()
          onToggleCheckbox(line)
        }
      }
}
