/*
 * Recovers the vault with an entered code and new password, then empties both inputs.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.vault.VaultController

class RecoverVaultAction(
    private val vault: VaultController,
    private val codeState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // If recover throws, the clears below are skipped and the entries stay.
        vault.recover(codeState.value, newPasswordState.value)
        // Clear the entered code and password once recovery has run
        codeState.value = ""
        newPasswordState.value = ""
    }
}
