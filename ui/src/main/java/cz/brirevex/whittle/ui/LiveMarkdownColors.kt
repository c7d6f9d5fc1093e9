/*
 * Groups four Compose colors into one data class value, compared field by field.
 */
package cz.brirevex.whittle.ui

import androidx.compose.ui.graphics.Color

data class LiveMarkdownColors(
    val syntax: Color,
    val link: Color,
    val muted: Color,
    val codeBackground: Color,
)
