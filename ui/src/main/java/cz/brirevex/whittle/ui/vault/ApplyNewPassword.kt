/*
 * Changes the vault password to the entered value, then shows the given confirmation text.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun applyNewPassword(vault: VaultController, info: MutableState<String>, password: MutableState<String>, changedText: String) {
    vault.changePassword(password.value)
    // Skipped if changePassword throws, so no confirmation appears.
    info.value = changedText
}
