/*
 * Renders a full-screen, centred notice for a client version that is no longer supported, choosing
 * its title and body text from the verdict. Surface, Box and Column stack so that the content sits
 * in the middle of the window at a readable width. Update and export actions are added below the
 * text, with update drawn as the more prominent button.
 */
package cz.brirevex.whittle.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.core.sync.client.ClientVerdict
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.unsupported_ended_text
import cz.brirevex.whittle.ui.resources.unsupported_ended_title
import cz.brirevex.whittle.ui.resources.unsupported_export
import cz.brirevex.whittle.ui.resources.unsupported_text
import cz.brirevex.whittle.ui.resources.unsupported_text_min
import cz.brirevex.whittle.ui.resources.unsupported_title
import cz.brirevex.whittle.ui.resources.unsupported_update
import org.jetbrains.compose.resources.stringResource

/**
 * Full-screen notice shown when the client verdict is [ClientVerdict.Unsupported].
 *
 * The update and export buttons are only shown when [onUpdate] and [onExport] are non-null.
 */
@Composable
fun UnsupportedVersionScreen(
    verdict: ClientVerdict.Unsupported,
    onUpdate: (() -> Unit)?,
    onExport: (() -> Unit)?,
) {
    // Fills the whole window with the theme background so the notice does not rely on whatever the
    // parent draws behind it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The 24dp padding keeps the text off the screen edges, and Center places the column in
        // the middle both horizontally and vertically.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only a maximum width is set, so wide screens cap the lines at 420dp while narrow
            // screens shrink the column to the space available.
            Column(
                modifier = Modifier.widthIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title depends only on channelEnded; min never changes it.
                Text(
                    text = if (verdict.channelEnded) {
                        stringResource(Res.string.unsupported_ended_title)
                    } else {
                        stringResource(Res.string.unsupported_title)
                    },
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                // Copying to a local val lets the null check below smart-cast min to non-null.
                val min = verdict.min
                Text(
                    text = when {
                        // channelEnded is checked before min, so channelEnded true with a non-null
                        // min still shows the ended text.
                        verdict.channelEnded -> stringResource(Res.string.unsupported_ended_text)
                        // min is passed as the format argument of the string resource.
                        min != null -> stringResource(Res.string.unsupported_text_min, min)
                        else -> stringResource(Res.string.unsupported_text)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                if (onUpdate != null) {
                    Button(onClick = onUpdate) {
                        Text(stringResource(Res.string.unsupported_update))
                    }
                }
                if (onExport != null) {
                    // An outlined button gives export less emphasis than the filled update button
                    // above it.
                    OutlinedButton(onClick = onExport) {
                        Text(stringResource(Res.string.unsupported_export))
                    }
                }
            }
        }
    }
}
