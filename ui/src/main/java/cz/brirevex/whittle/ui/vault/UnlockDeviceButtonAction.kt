/*
 * Unlocks the vault via the device path, the same call as UnlockWithDeviceAction.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

class UnlockDeviceButtonAction(
    private val vault: VaultController,
) {
    suspend operator fun invoke() {
        vault.unlockWithDevice()
    }
}
