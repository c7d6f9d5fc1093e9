/*
 * Starts a pairing request on the vault controller when invoked.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController

class RequestPairingAction(
    private val vault: VaultController,
) {
    suspend operator fun invoke() {
        vault.requestPairing()
    }
}
