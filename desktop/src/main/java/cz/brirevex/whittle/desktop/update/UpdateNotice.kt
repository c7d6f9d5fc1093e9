package cz.brirevex.whittle.desktop.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cz.brirevex.whittle.core.sync.client.ClientIdentity
import cz.brirevex.whittle.core.sync.client.ClientVerdict
import cz.brirevex.whittle.core.sync.client.checkClientPolicy
import cz.brirevex.whittle.desktop.resources.Res
import cz.brirevex.whittle.desktop.resources.update_available_title
import cz.brirevex.whittle.desktop.resources.update_later
import cz.brirevex.whittle.desktop.resources.update_open
import cz.brirevex.whittle.desktop.resources.update_text
import io.ktor.client.HttpClient
import java.awt.Desktop
import java.net.URI
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/** How often a running session re-checks the minimum-version policy. */
private val updateCheckInterval = 12.hours

/**
 * The non-blocking "a newer version is available" offer: polls the minimum-version policy in the
 * background and, the first time it reports [ClientVerdict.UpdateAvailable] for a given version,
 * pops a dialog with the new version and, when a download URL is known, a button that opens it in
 * the browser. Dismissing it doesn't show the offer again for the same version.
 */
@Composable
fun UpdateNotice(httpClient: HttpClient, identity: ClientIdentity, isWindows: Boolean) {
    var offer by remember { mutableStateOf<ClientVerdict.UpdateAvailable?>(null) }
    LaunchedEffect(identity) {
        // Lives inside the effect, so a new identity or leaving the composition forgets which
        // versions were offered. A null latest counts as one entry like any other value.
        val offered = linkedSetOf<String?>()
        delay(10.seconds) // give startup a moment before the first check
        // Background re-check of the minimum-version policy.
        while (true) {
            val verdict = httpClient.checkClientPolicy(identity, isWindows)
            // add() returns false for a version already in the set, so dismissing never brings the
            // same version back, while a newer one still shows.
            if (verdict is ClientVerdict.UpdateAvailable && offered.add(verdict.latest)) {
                offer = verdict
            }
            delay(updateCheckInterval)
        }
    }

    // Copied to a local so the delegated state smart-casts and the dialog lambdas keep this
    // verdict.
    val newer = offer
    if (newer != null) {
        val download = newer.url
        AlertDialog(
            onDismissRequest = { offer = null },
            confirmButton = {
                if (download != null) {
                    // Clearing the offer after opening closes the dialog; its version stays
                    // recorded.
                    TextButton(onClick = { openInBrowser(download); offer = null }) { Text(stringResource(Res.string.update_open)) }
                }
            },
            dismissButton = { TextButton(onClick = { offer = null }) { Text(stringResource(Res.string.update_later)) } },
            title = { Text(stringResource(Res.string.update_available_title)) },
            text = { Text(stringResource(Res.string.update_text, newer.latest, identity.info.version)) },
        )
    }
}

/** Opens [url] in the default browser via AWT [Desktop]; a headless/refused open is a no-op. */
fun openInBrowser(url: String) {
    // runCatching swallows headless, unsupported-browse and malformed-URI failures alike.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
