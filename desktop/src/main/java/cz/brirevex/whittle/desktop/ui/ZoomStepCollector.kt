/*
 * Applies zoom steps from a flow to the shared zoom state and marks the view as moved.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Krok zoomu, jen když je ukazatel nad mapou. */
internal class ZoomStepCollector(
    private val overMapNow: State<Boolean>,
    private val zoom: MutableState<Float>,
    private val viewMoved: MutableState<Boolean>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Steps that arrive while the pointer is off the map are dropped, not deferred.
        if (overMapNow.value) {
            // Each step scales the zoom, so 1.0 with a step of 0.1 becomes 1.1. The result is
            // clamped to the range 0.3 to 3.
            zoom.value = (zoom.value * (1f + value)).coerceIn(0.3f, 3f)
            viewMoved.value = true
        }
    }
}
