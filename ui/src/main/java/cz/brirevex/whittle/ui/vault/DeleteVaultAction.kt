/*
 * Deletes the vault, passing the account password read from shared state at call time.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.vault.VaultController

class DeleteVaultAction(
    private val vault: VaultController,
    private val accountPasswordState: MutableState<String>,
) {
    suspend operator fun invoke() {
        vault.deleteVault(accountPasswordState.value)
    }
}
