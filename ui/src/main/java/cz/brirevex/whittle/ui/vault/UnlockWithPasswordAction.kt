/*
 * Unlocks the vault with the entered password and then clears it.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.vault.VaultController

class UnlockWithPasswordAction(
    private val vault: VaultController,
    private val passwordState: MutableState<String>,
) {
    suspend operator fun invoke() {
        vault.unlockWithPassword(passwordState.value)
        // Skipped if unlocking throws, leaving the typed password in place.
        passwordState.value = ""
    }
}
