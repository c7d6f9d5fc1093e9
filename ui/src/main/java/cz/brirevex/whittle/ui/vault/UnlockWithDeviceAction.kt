/*
 * Suspending action that unlocks the vault through the controller's device unlock.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

class UnlockWithDeviceAction(
    private val vault: VaultController,
) {
    suspend operator fun invoke() {
        vault.unlockWithDevice()
    }
}
