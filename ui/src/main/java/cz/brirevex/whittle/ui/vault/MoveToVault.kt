/*
 * Looks up the vault by id and passes it to onMove, and drops any failure from the lookup or the
 * move.
 */
package cz.brirevex.whittle.ui.vault

import cz.brirevex.whittle.core.sync.vault.VaultController
import cz.brirevex.whittle.core.sync.vault.VaultsController

import java.util.concurrent.CancellationException

suspend fun moveToVault(
    onMove: suspend (VaultController) -> Unit,
    vaults: VaultsController,
    id: String,
) {
    try {
        onMove(vaults.vault(id))
    } catch (e: CancellationException) {
        // Rethrown before the Exception catch so coroutine cancellation is not swallowed.
        throw e
    } catch (e: Exception) {
        // A failed move is ignored; cancellation still propagates.
    }
}
