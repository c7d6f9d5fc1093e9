/*
 * Makes the same single refresh call as refreshVaults on the given vaults controller.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultsController

suspend fun refreshVaultsAgain(vaults: VaultsController) {
    vaults.refresh()
}
