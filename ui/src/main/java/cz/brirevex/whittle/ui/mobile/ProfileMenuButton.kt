/*
 * Shows a round avatar button with the upper-cased first character of the user's email, and opens
 * a dropdown menu when tapped. The `expanded` flag is local remembered state. The button sets it,
 * and every menu item or dismissal clears it. The menu's contents depend on whether `userEmail` is
 * null. A non-null email adds the email as a disabled header, then settings and logout. A null
 * email shows settings and login only.
 */
package cz.brirevex.whittle.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cz.brirevex.whittle.ui.resources.Res
import cz.brirevex.whittle.ui.resources.menu_login
import cz.brirevex.whittle.ui.resources.menu_logout
import cz.brirevex.whittle.ui.resources.menu_settings
import cz.brirevex.whittle.ui.resources.profile_menu
import org.jetbrains.compose.resources.stringResource

@Composable
fun ProfileMenuButton(
    userEmail: String?,
    onOpenSettings: () -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
) {
    // Kept across recompositions. Each item's click handler clears it before calling its callback,
    // so the menu closes before the action runs.
    var expanded by remember { mutableStateOf(false) }
    // Read here because `stringResource` is composable and cannot be called inside the
    // non-composable `semantics` lambda.
    val description = stringResource(Res.string.profile_menu)

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics { contentDescription = description }
        ) {
            // Both the tinted circle and the letter use the IconButton's current content color, so
            // they always share one hue.
            val accent = LocalContentColor.current
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(accent.copy(alpha = 0.20f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // For example, "jane@x" gives "J", while a null or empty email gives "?".
                val initial = userEmail?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                Text(
                    text = initial,
                    color = accent,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A disabled item with an empty `onClick` works as a non-clickable label showing who
            // is signed in.
            if (userEmail != null) {
                DropdownMenuItem(
                    text = { Text(userEmail) },
                    onClick = {},
                    enabled = false
                )
                HorizontalDivider()
            }
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.menu_settings)) },
                onClick = { expanded = false; onOpenSettings() }
            )
            // Exactly one of logout or login appears, chosen by the same null check as the header.
            if (userEmail != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.menu_logout)) },
                    onClick = { expanded = false; onLogout() }
                )
            } else {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.menu_login)) },
                    onClick = { expanded = false; onLogin() }
                )
            }
        }
    }
}
