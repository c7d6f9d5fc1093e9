/*
 * Suspends until the given vault controller's refresh call returns, passing on any exception it
 * throws.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun refreshVault(vault: VaultController) {
    vault.refresh()
}
