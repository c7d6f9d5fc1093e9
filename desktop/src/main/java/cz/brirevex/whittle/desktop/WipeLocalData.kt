/*
 * Clears local data in a fixed order: the database wipe and any note-file removal run on the IO
 * dispatcher, and only after both return is the vault hub told of the sign-out, back on the
 * caller's context.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.storage.wipeAllLocalData
import cz.brirevex.whittle.core.sync.vault.VaultHub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Smaže všechna lokální data: databázi, odemčené trezory a klíč zařízení; u výchozí složky
// poznámek i její soubory (uživatelem zvolená složka zůstává na disku).
internal suspend fun wipeLocalData(
    database: WhittleDatabase,
    vaultHub: VaultHub,
    usesDefaultVault: Boolean,
    vaultPath: String,
) {
    withContext(Dispatchers.IO) {
        database.wipeAllLocalData()
        // The notes folder is the program's own only when no folder was chosen; its files are the
        // local copy of the account's notes and go with the rest.
        if (usesDefaultVault) {
            // listFiles gives null when the path is missing or is not a directory, and then
            // nothing is removed. The folder itself is kept; only its contents go.
            File(vaultPath).listFiles()?.forEach { it.deleteRecursively() }
        }
    }
    vaultHub.onSignedOut()
}
