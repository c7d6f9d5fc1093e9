/*
 * Asks the vault controller to refresh, as a suspending action.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

class RefreshVaultAction(
    private val vault: VaultController,
) {
    suspend operator fun invoke() {
        vault.refresh()
    }
}
