/*
 * Wraps content in a Material 3 theme resolved from the given theme mode and makes desktop context
 * menus use the same surface and text colours.
 */
package cz.brirevex.whittle.ui.theme

import androidx.compose.foundation.DefaultContextMenuRepresentation
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import cz.brirevex.whittle.core.model.ThemeMode

@Composable
fun WhittleTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit,
) {
    val colors = whittleColorScheme(themeMode)
    // Keyed on the scheme, so the menu style is rebuilt only when the resolved colours change.
    val representation = remember(colors) {
        DefaultContextMenuRepresentation(
            backgroundColor = colors.surface,
            textColor = colors.onSurface,
            itemHoverColor = colors.onSurface.copy(alpha = 0.08f),
        )
    }
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(
            LocalContextMenuRepresentation provides representation,
            content = { content() },
        )
    }
}
