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
import androidx.compose.ui.text.input.TextFieldValue

import cz.brirevex.whittle.ui.LiveMarkdown

/**
 * Turns a press on a task checkbox into an edit of the body text; presses elsewhere are left for
 * the text field.
 */
internal class CheckboxToggleHandler(
    private val layoutState: MutableState<TextLayoutResult?>,
    private val currentLiveState: State<LiveMarkdown>,
    private val onBodyChange: (String) -> Unit,
    private val onDiscreteChange: () -> Unit,
    private val valueState: MutableState<TextFieldValue>,
) : PointerInputEventHandler {
  /* Initial pass, so the press is seen and can be consumed before the text field gets it. The
   * toggle then commits on release in the same pass. */
  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      // The Initial pass lets the press be taken before the text field sees it; the down counts
      // even if something already consumed it.
      val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
      // With no layout yet there is nothing to hit-test, so the gesture passes through untouched.
      val layout = layoutState.value ?: return@awaitEachGesture
      val line = checkboxAt(layout, currentLiveState.value, down.position)
        ?: return@awaitEachGesture
      /* The press on a checkbox is consumed whether or not the release confirms the toggle. */
      down.consume()
      // A null result means the gesture was cancelled, so nothing is toggled.
      val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
      if (up != null) {
        up.consume()
        toggleCheckbox(onBodyChange, onDiscreteChange, valueState, line)
      }
    }
  }
}
