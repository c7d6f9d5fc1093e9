/*
 * Persists app preferences in an ObservableSettings key-value store and exposes each one both as a
 * synchronous getter or setter and as a Flow that emits again when the value changes. The
 * FlowSettings view wraps the same store, so a write through any setter reaches the matching
 * observe flow. Enums are stored by name and parsed back with a fixed fallback. Per-map view state
 * is stored under a key hashed from the map key.
 */
package cz.brirevex.whittle.core.storage

import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.coroutines.FlowSettings
import com.russhwolf.settings.coroutines.toFlowSettings
import cz.brirevex.whittle.core.model.StartScreen
import cz.brirevex.whittle.core.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppSettingsRepository(private val settings: ObservableSettings) {

    private companion object {
        const val KEY_VAULT_PATH = "vault_path"
        const val KEY_SHOW_COMPLETED_TASKS = "show_completed_tasks"
        const val KEY_NOTES_READING_MODE = "notes_reading_mode"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_START_SCREEN = "start_screen"
    }

    /**
     * Built once from the same store, so observers also see writes made directly through settings.
     */
    private val flowSettings: FlowSettings = settings.toFlowSettings()

    /**
     * This default of true must match the getter's default below, or observers and readers
     * disagree before the first write.
     */
    fun observeShowCompletedTasks(): Flow<Boolean> =
        flowSettings.getBooleanFlow(KEY_SHOW_COMPLETED_TASKS, defaultValue = true)

    var showCompletedTasks: Boolean
        get() = settings.getBoolean(KEY_SHOW_COMPLETED_TASKS, defaultValue = true)
        set(value) = settings.putBoolean(KEY_SHOW_COMPLETED_TASKS, value)

    fun observeNotesReadingMode(): Flow<Boolean> =
        flowSettings.getBooleanFlow(KEY_NOTES_READING_MODE, defaultValue = false)

    var notesReadingMode: Boolean
        get() = settings.getBoolean(KEY_NOTES_READING_MODE, defaultValue = false)
        set(value) = settings.putBoolean(KEY_NOTES_READING_MODE, value)

    fun getMapView(mapKey: String): String? = settings.getStringOrNull(mapViewKey(mapKey))

    fun setMapView(mapKey: String, value: String?) {
        // Null deletes the entry, so a later getMapView returns null rather than a stored value.
        if (value == null) settings.remove(mapViewKey(mapKey))
        else settings.putString(mapViewKey(mapKey), value)
    }

    // 64-bit FNV-1a hash of the map key, rendered in hex
    private fun mapViewKey(mapKey: String): String {
        var hash = 0xCBF29CE484222325UL
        // Each UTF-16 char code is mixed in, not a byte, and the ULong multiply wraps modulo 2^64.
        for (c in mapKey) { hash = hash xor c.code.toULong(); hash *= 0x100000001B3UL }
        // The hex is not zero-padded, so the key length can vary with the hash.
        return "map_view_${hash.toString(16)}"
    }

    fun observeVaultPath(): Flow<String?> =
        flowSettings.getStringOrNullFlow(KEY_VAULT_PATH)

    fun getVaultPathOrNull(): String? =
        settings.getStringOrNull(KEY_VAULT_PATH)

    fun setVaultPath(path: String) =
        settings.putString(KEY_VAULT_PATH, path)

    fun clearVaultPath() =
        settings.remove(KEY_VAULT_PATH)

    fun observeThemeMode(): Flow<ThemeMode> =
        flowSettings.getStringOrNullFlow(KEY_THEME_MODE).map { parseThemeMode(it) }

    var themeMode: ThemeMode
        get() = parseThemeMode(settings.getStringOrNull(KEY_THEME_MODE))
        set(mode) = settings.putString(KEY_THEME_MODE, mode.name)

    /**
     * A missing or unknown name, such as one saved under a since-renamed constant, falls back to
     * SYSTEM.
     */
    private fun parseThemeMode(value: String?): ThemeMode =
        ThemeMode.entries.firstOrNull { it.name == value } ?: ThemeMode.SYSTEM

    fun observeStartScreen(): Flow<StartScreen> =
        flowSettings.getStringOrNullFlow(KEY_START_SCREEN).map { parseStartScreen(it) }

    var startScreen: StartScreen
        get() = parseStartScreen(settings.getStringOrNull(KEY_START_SCREEN))
        set(screen) = settings.putString(KEY_START_SCREEN, screen.name)

    /**
     * As with theme mode, an unknown or missing name yields TASKS.
     */
    private fun parseStartScreen(value: String?): StartScreen =
        StartScreen.entries.firstOrNull { it.name == value } ?: StartScreen.TASKS
}
