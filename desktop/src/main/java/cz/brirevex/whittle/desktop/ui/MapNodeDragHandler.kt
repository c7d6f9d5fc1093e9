package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import cz.brirevex.whittle.ui.mindmap.PlacedNode

/** Posouvá uzel myší; při puštění předá jeho novou pozici. */
internal class MapNodeDragHandler(
    private val onSelect: () -> Unit,
    private val grabPoint: MutableState<Offset>,
    private val dragOffset: MutableState<Offset?>,
    private val density: Density,
    private val onDrop: (Float, Float) -> Unit,
    private val placed: PlacedNode,
) : PointerInputEventHandler {
    /**
     * A cancelled drag clears the offset without calling onDrop. Consuming each drag change keeps
     * enclosing pointer handlers from acting on it.
     */
    override suspend fun PointerInputScope.invoke() {
        // The drop point is the box position plus the grab point plus the total drag, converted
        // from px to dp. For example, a grab at (20,10) and a drag of (40,0) at density 2 add
        // (30,5).
        var firstDrag = false
        detectDragGestures(
            onDragStart = { start ->
                grabPoint.value = start
                firstDrag = true
                dragOffset.value = Offset.Zero
                onSelect()
            },
            onDragEnd = {
                val offset = dragOffset.value ?: Offset.Zero
                dragOffset.value = null
                onDrop(
                    placed.box.x + with(density) { (grabPoint.value.x + offset.x).toDp().value },
                    placed.box.y + with(density) { (grabPoint.value.y + offset.y).toDp().value },
                )
            },
            onDragCancel = { dragOffset.value = null },
            onDrag = { change, drag ->
                change.consume()
                // The start point already lies past the slop and the first amount is that same move:
                // the grab point is where the button went down, so the drop lands under the pointer.
                if (firstDrag) grabPoint.value -= drag
                firstDrag = false
                dragOffset.value = (dragOffset.value ?: Offset.Zero) + drag
            },
        )
    }
}
