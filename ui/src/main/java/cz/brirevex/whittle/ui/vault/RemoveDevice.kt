/*
 * Removes a device from the vault by passing on its id.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultDevice

suspend fun removeDevice(vault: VaultController, device: VaultDevice) {
    vault.removeDevice(device.id)
}
