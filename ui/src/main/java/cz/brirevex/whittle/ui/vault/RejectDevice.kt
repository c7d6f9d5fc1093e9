/*
 * Rejecting a device removes it from the vault by id, as a suspending call.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultDevice

/**
 * Makes the same call as removeDevice, sending only the device id.
 */
suspend fun rejectDevice(vault: VaultController, device: VaultDevice) {
    vault.removeDevice(device.id)
}
