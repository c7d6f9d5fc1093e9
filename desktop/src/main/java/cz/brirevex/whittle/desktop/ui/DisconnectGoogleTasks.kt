/*
 * Disconnects Google Tasks, then sets the shown status to whatever a fresh status read reports, or
 * null.
 */
package cz.brirevex.whittle.desktop.ui

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksConnectClient
import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksStatus

internal suspend fun disconnectGoogleTasks(
    client: GoogleTasksConnectClient?,
    status: MutableState<GoogleTasksStatus?>,
) {
    // Without a client, the status is left untouched.
    if (client == null) return
    // Disconnect errors are ignored so the status is re-read regardless.
    runCatching { client.disconnect() }
    val result = runCatching { client.status() }
    // A failed status read sets null.
    status.value = result.getOrNull()
}
