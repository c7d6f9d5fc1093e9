/*
 * Maps a theme mode to one of two fixed Material 3 colour schemes that share the same accent and
 * error colours; WhittleTheme consumes the chosen scheme.
 */
package cz.brirevex.whittle.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cz.brirevex.whittle.core.model.ThemeMode

private val AccentBlue = Color(0xFF378ADD)
private val DangerRed = Color(0xFFD85A30)

/**
 * Roles not set here keep lightColorScheme defaults, so onPrimary here is the library default, not
 * the white set in the dark scheme.
 */
private val LightColors = lightColorScheme(
    primary = AccentBlue,
    background = Color(0xFFF7F7F5),
    onBackground = Color(0xFF1C1C1A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1C1A),
    surfaceVariant = Color(0xFFEDEDE9),
    onSurfaceVariant = Color(0xFF6B6B66),
    outline = Color(0xFFD9D9D3),
    error = DangerRed,
)

private val DarkColors = darkColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,
    background = Color(0xFF1C1C1A),
    onBackground = Color(0xFFEDEDE9),
    surface = Color(0xFF242422),
    onSurface = Color(0xFFEDEDE9),
    surfaceVariant = Color(0xFF2E2E2B),
    onSurfaceVariant = Color(0xFFA0A09A),
    outline = Color(0xFF3A3A36),
    error = DangerRed,
)

@Composable
fun whittleColorScheme(themeMode: ThemeMode): ColorScheme {
    val dark = when (themeMode) {
        // SYSTEM reads the platform dark-mode setting, so the result depends on the host, not on a
        // stored choice.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Returning the same two shared instances lets remember(colors) in WhittleTheme skip
    // rebuilding the context menu style unless the resolved darkness changes.
    return if (dark) DarkColors else LightColors
}
