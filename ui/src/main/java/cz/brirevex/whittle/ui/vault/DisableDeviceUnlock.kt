/*
 * Suspends while the vault turns off device unlock.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun disableDeviceUnlock(vault: VaultController) {
    vault.disableDeviceUnlock()
}
