/*
 * Three theme choices: SYSTEM, or an explicit LIGHT or DARK setting.
 */
package cz.brirevex.whittle.core.model

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
