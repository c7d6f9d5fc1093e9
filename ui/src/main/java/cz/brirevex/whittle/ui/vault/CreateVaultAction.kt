/*
 * Creates a vault from the entered name and password and publishes the result in a shared state.
 */
package cz.brirevex.whittle.ui.vault

import androidx.compose.runtime.MutableState
import cz.brirevex.whittle.core.sync.vault.VaultsController

class CreateVaultAction(
    private val vaults: VaultsController,
    private val nameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val createdState: MutableState<Pair<String, String>?>,
) {
    suspend operator fun invoke() {
        // Only the name is trimmed; the password passes as typed.
        createdState.value = vaults.create(nameState.value.trim(), passwordState.value)
    }
}
