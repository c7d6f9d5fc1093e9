/*
 * Adapts a save routine to DisposableEffect cleanup: the four captured references are held
 * untouched until dispose passes them to mindMapScreenSave.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.model.MindMap

// Saves the map when the effect leaves the composition.
private class SaveOnDispose(
    saveRef: Array<((MindMap) -> Unit)?>,
    userChanged: MutableState<Boolean>,
    map: MutableState<MindMap>,
    lastBody: MutableState<String>,
) : DisposableEffectResult {
    private val saveRef: Array<((MindMap) -> Unit)?>

    private val userChanged: MutableState<Boolean>

    private val map: MutableState<MindMap>

    private val lastBody: MutableState<String>

    init {
        this.saveRef = saveRef
        this.userChanged = userChanged
        this.map = map
        this.lastBody = lastBody
    }

    /**
     * The holders are references, so the save reads map and flag values as they stand when Compose
     * runs this cleanup, not as they were when the effect started.
     */
    override fun dispose() {
        mindMapScreenSave(saveRef, userChanged, map, lastBody)
    }
}
