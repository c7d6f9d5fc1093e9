/*
 * Asks the vault for a new recovery code and puts it into newCode.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun generateRecoveryCode(vault: VaultController, newCode: MutableState<String>) {
    newCode.value = vault.newRecoveryCode()
}
