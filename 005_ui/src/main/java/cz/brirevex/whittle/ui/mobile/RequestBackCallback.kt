package cz.brirevex.whittle.ui.mobile

import androidx.compose.runtime.MutableState

/**
 * Calls [requestBack] with the detail screen's dirty, dialog and editing
 * state; [onBack] leaves the screen.
 */
private class RequestBackCallback(
    private val dirty: Boolean,
    private val showUnsavedDialog: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * dirty is fixed at construction; the dialog and editing states are passed as live holders.
     */
    override fun invoke() =
        requestBack(dirty, showUnsavedDialog, onBack, editing)
}
