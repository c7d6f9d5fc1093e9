/*
 * Suspends until the vaults controller's refresh call completes, passing on any exception it
 * throws.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultsController

suspend fun refreshVaults(vaults: VaultsController) {
    vaults.refresh()
}
