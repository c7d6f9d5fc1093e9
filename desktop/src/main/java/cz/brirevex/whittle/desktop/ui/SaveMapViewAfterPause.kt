/*
 * Stores the zoom and pan for one map path once the view has stopped moving.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cz.brirevex.whittle.ui.mindmap.MapViewState
import cz.brirevex.whittle.ui.mindmap.MapViewStore
import kotlinx.coroutines.delay

/** Uloží pohled na mapu po chvíli bez dalšího posouvání nebo přibližování. */
internal suspend fun saveMapViewAfterPause(
    viewMoved: MutableState<Boolean>,
    pan: MutableState<Offset?>,
    viewStore: MapViewStore?,
    path: String,
    zoom: MutableState<Float>,
) {
    // Without the moved flag, which ZoomStepCollector sets, there is nothing new to store.
    if (!viewMoved.value) return
    // If the coroutine is cancelled during this wait, the save is skipped.
    delay(400)
    // With no pan value or no store, nothing is written.
    pan.value?.let { offset ->
        viewStore?.save(
            path,
            MapViewState(
                zoom = zoom.value,
                panX = offset.x,
                panY = offset.y,
            ),
        )
    }
}
