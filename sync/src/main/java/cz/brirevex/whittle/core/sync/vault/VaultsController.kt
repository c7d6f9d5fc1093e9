package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.flow.StateFlow

/**
 * The all-vaults controller over the list screen: the list of vaults plus
 * create. [vault] hands back the per-vault controller for a single vault.
 */
interface VaultsController {
    /** The list of vaults and its current phase. */
    val state: StateFlow<VaultsUiState>

    /** Reloads the vault list and updates [state]. */
    suspend fun refresh()

    /** The per-vault controller for the vault with the given [id]. */
    fun vault(id: String): VaultController

    /** Creates a vault with the given [name] and [password] and returns a pair of strings describing it. */
    suspend fun create(name: String, password: String): Pair<String, String>
}
