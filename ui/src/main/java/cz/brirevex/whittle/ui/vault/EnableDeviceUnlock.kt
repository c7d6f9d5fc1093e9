/*
 * Suspends while the vault turns on device unlock.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

suspend fun enableDeviceUnlock(vault: VaultController) {
    vault.enableDeviceUnlock()
}
