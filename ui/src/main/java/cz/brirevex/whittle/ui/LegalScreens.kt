/*
 * Builds the legal-facing Compose UI: a consent gate the user can leave only by ticking a checkbox
 * and completing a suspending accept call (or by signing out), and an About section body. Both
 * reuse one private list of links that open the hosted terms and privacy pages through the
 * platform URI handler. The consent screen keeps three remembered flags (agreed, busy, failed)
 * that composition reads. The Continue button sets them around a coroutine launched in the
 * composition's own scope.
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.about_contact
import cz.brirevex.whittle.ui.resources.about_security
import cz.brirevex.whittle.ui.resources.about_title
import cz.brirevex.whittle.ui.resources.about_version
import cz.brirevex.whittle.ui.resources.consent_beta
import cz.brirevex.whittle.ui.resources.consent_checkbox
import cz.brirevex.whittle.ui.resources.consent_continue
import cz.brirevex.whittle.ui.resources.consent_encryption
import cz.brirevex.whittle.ui.resources.consent_error
import cz.brirevex.whittle.ui.resources.consent_sensitive
import cz.brirevex.whittle.ui.resources.consent_signout
import cz.brirevex.whittle.ui.resources.consent_title
import cz.brirevex.whittle.ui.resources.privacy_policy
import cz.brirevex.whittle.ui.resources.terms_of_use
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException

/** Contact address shown in the About section. */
private const val CONTACT_EMAIL = "contact@legal.example"

/**
 * Blocking consent gate. The user must tick the checkbox before continuing; [onAccept] runs in a
 * coroutine and any failure (other than cancellation) shows an error message.
 */
@Composable
fun ConsentScreen(onAccept: suspend () -> Unit, onSignOut: () -> Unit) {
    // Checkbox state; Continue is enabled only while this is true and no accept call is running.
    var agreed by remember { mutableStateOf(false) }
    // True from the Continue click until onAccept returns or throws. It disables the checkbox, its
    // row, Continue and sign-out, so a second accept cannot start while one is in flight.
    var busy by remember { mutableStateOf(false) }
    // Controls the error text. Each new attempt clears it before launching, so a stale error never
    // shows beside the spinner.
    var failed by remember { mutableStateOf(false) }
    // Scope bound to this composition, so a pending onAccept is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scroll is applied before padding, so the padding scrolls with the content. Center
        // alignment keeps the capped column in the middle of wide windows.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Capped at 480dp so the text stays readable on wide screens; the 12dp spacing applies
            // between every child, including the optional error line.
            Column(modifier = Modifier.widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(Res.string.consent_title), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
                Text(stringResource(Res.string.consent_beta), color = MaterialTheme.colorScheme.onBackground)
                Text(stringResource(Res.string.consent_sensitive), color = MaterialTheme.colorScheme.onBackground)
                Text(stringResource(Res.string.consent_encryption), color = MaterialTheme.colorScheme.onBackground)
                LegalLinks()
                // The whole row toggles agreement, so tapping the label works like tapping the
                // box; both are disabled while busy.
                Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { agreed = !agreed }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it }, enabled = !busy)
                    Text(stringResource(Res.string.consent_checkbox), color = MaterialTheme.colorScheme.onBackground)
                }
                // Shown only after an attempt ended with a non-cancellation Exception, and hidden
                // again on the next click.
                if (failed) Text(stringResource(Res.string.consent_error), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With agreed = true and busy = false the button is enabled. A click sets busy
                    // = true, which disables it until the coroutine's finally block runs.
                    Button(
                        enabled = agreed && !busy,
                        onClick = {
                            busy = true
                            failed = false
                            scope.launch {
                                // Cancellation is rethrown so that cancelling the scope is not
                                // reported as a failed consent. Any other Exception sets failed.
                                // The finally block resets busy in every case, including
                                // cancellation and Throwables that are not Exceptions, which
                                // propagate without setting failed.
                                try { onAccept() } catch (e: CancellationException) { throw e } catch (e: Exception) { failed = true } finally { busy = false }
                            }
                        },
                    ) {
                        // The spinner replaces the label only while busy; the 2dp padding keeps it
                        // inside the button.
                        if (busy) CircularProgressIndicator(modifier = Modifier.padding(2.dp)) else Text(stringResource(Res.string.consent_continue))
                    }
                    // Sign-out is not guarded by agreed, so the user can always leave without
                    // consenting, but not during an accept call.
                    TextButton(onClick = onSignOut, enabled = !busy) { Text(stringResource(Res.string.consent_signout)) }
                }
            }
        }
    }
}

/** "About" section body: version, security summary, legal links, contact. */
@Composable
fun AboutSection(appVersion: String, sectionTitle: @Composable (String) -> Unit) {
    // The caller supplies the heading composable so it can match its own section styling.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sectionTitle(stringResource(Res.string.about_title))
        // appVersion fills the placeholder in the localized version string.
        Text(stringResource(Res.string.about_version, appVersion), color = MaterialTheme.colorScheme.onSurface)
        Text(stringResource(Res.string.about_security), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LegalLinks()
        // The contact address is passed as a format argument, so translations place it themselves.
        Text(stringResource(Res.string.about_contact, CONTACT_EMAIL), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Hosted terms / privacy links, opened through the platform URI handler. */
@Composable
private fun LegalLinks() {
    // The handler is read during composition because composition locals are unavailable inside
    // click lambdas, which capture it here.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Link(stringResource(Res.string.terms_of_use)) { uriHandler.openUri("https://www.legal.example/#/whittle/terms") }
        Link(stringResource(Res.string.privacy_policy)) { uriHandler.openUri("https://www.legal.example/#/whittle/privacy-policy") }
    }
}

/**
 * Renders clickable text in the primary color with an underline; it has no semantics beyond a
 * clickable modifier.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
    )
}
