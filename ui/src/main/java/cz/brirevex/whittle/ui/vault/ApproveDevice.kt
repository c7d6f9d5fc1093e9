/*
 * Approves a listed device in the vault by passing on its id.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultDevice

suspend fun approveDevice(vault: VaultController, device: VaultDevice) {
    vault.approveDevice(device.id)
}
