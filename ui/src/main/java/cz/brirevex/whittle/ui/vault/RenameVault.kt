/*
 * Renames the vault to whatever newName holds when this runs.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun renameVault(vault: VaultController, newName: MutableState<String>) {
    vault.rename(newName.value)
}
