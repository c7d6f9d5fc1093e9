/*
 * Wraps the vault's device unlock in an invokable action that suspends until the controller call
 * returns.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

class UnlockPairedAction(
    private val vault: VaultController,
) {
    suspend operator fun invoke() {
        // Makes the same controller call as UnlockWithDeviceAction and reads no UI state.
        vault.unlockWithDevice()
    }
}
