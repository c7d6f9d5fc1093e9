package cz.brirevex.whittle.desktop.ui

import cz.brirevex.whittle.core.sync.googletasks.GoogleTasksConnectClient
import java.awt.Desktop
import java.net.URI

/**
 * Kicks off Google OAuth: fetch the authorize URL and open it in the
 * user's browser. On failure, reports the error message (or the given
 * fallback text when the error has none).
 */
internal suspend fun connectGoogleTasks(
    client: GoogleTasksConnectClient?,
    errorCouldNotConnect: String,
    setError: (String?) -> Unit,
) {
    // With no client there is nothing to connect, so this returns without reporting any error.
    if (client == null) return
    // Only a failure fetching the URL is caught here; an exception from opening the browser
    // propagates.
    runCatching { client.authorizeUrl() }
        .onSuccess { url -> Desktop.getDesktop().browse(URI(url)) }
        .onFailure { e -> setError(e.message ?: errorCouldNotConnect) }
}
