package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksConnectClient
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksStatus

/**
 * Toggles `deleteAfterImport` server-side.
 *
 * On success, reads the current status and stores a copy carrying the new
 * value. Failures are ignored.
 */
internal suspend fun toggleDeleteAfterImport(
    client: GoogleTasksConnectClient?,
    newValue: Boolean,
    getStatus: () -> GoogleTasksStatus?,
    setStatus: (GoogleTasksStatus?) -> Unit,
) {
    if (client == null) return
    // Local status changes only after the server accepts the value; a failed call leaves it
    // untouched.
    runCatching { client.updateDeleteAfterImport(newValue) }
        .onSuccess {
            // Status is read after the call returns; when none is held, null is stored.
            setStatus(getStatus()?.copy(deleteAfterImport = newValue))
        }
}
