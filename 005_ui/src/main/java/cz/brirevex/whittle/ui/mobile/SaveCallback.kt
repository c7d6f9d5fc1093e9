package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState

/**
 * Calls [save] with the detail screen's dirty flag, draft and editing state.
 */
private class SaveCallback(
    private val dirty: Boolean,
    private val onSave: (String) -> Unit,
    private val draft: MutableState<String>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * dirty is the value from construction; draft and editing stay live MutableState holders.
     */
    override fun invoke() = save(dirty, onSave, draft, editing)
}
