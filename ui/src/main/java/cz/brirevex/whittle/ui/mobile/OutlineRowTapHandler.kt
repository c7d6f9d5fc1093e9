/*
 * Routes gestures on one outline row to id-based callbacks: a tap reports the row's id to
 * onSelect, and a long press reports it to onLongPress.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap + long-press dispatch for [OutlineRow].
 */
internal class OutlineRowTapHandler(
    private val onLongPress: (String) -> Unit,
    private val row: OutlineRow,
    private val onSelect: (String) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Suspends and keeps handling gestures until the pointer-input coroutine is cancelled, so
        // this call does not return on its own.
        detectTapGestures(
            onLongPress = OutlineRowLongPress(onLongPress, row),
            onTap = OutlineRowSelect(onSelect, row),
        )
    }
}
