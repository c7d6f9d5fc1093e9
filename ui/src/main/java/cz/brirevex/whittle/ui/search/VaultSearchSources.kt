package cz.brirevex.whittle.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import cz.brirevex.whittle.core.sync.vault.VaultPhase
import cz.brirevex.whittle.core.sync.vault.VaultsController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

@Composable
fun rememberVaultSearchState(vaults: VaultsController?): VaultSearchState {
    if (vaults == null) return VaultSearchState()
    val uiState by vaults.state.collectAsState()
    val unlockedIds = uiState.vaults.filter { it.unlocked }.map { it.id }
    // Recreate the combined flow only when controller or unlocked id set changes.
    val sources by remember(vaults, unlockedIds) {
        // combine over no flows never emits, so the previous sources would stay shown; flowOf
        // pushes the empty list instead.
        if (unlockedIds.isEmpty()) {
            flowOf(emptyList<VaultSearchSource>())
        } else {
            val flows = unlockedIds.map { id ->
                vaults.vault(id).state.map {
                    VaultSearchSource(
                        id, it.name,
                        if (it.phase == VaultPhase.UNLOCKED) it.notes else emptyList(),
                    )
                }
            }
            // Emits only after every vault flow has emitted once, in unlockedIds order.
            combine(flows) { arr -> arr.toList() }
        }
    }.collectAsState(emptyList())
    return VaultSearchState(
        sources = sources,
        // Only vaults waiting for their password count as locked; loading, offline, not-set-up
        // and no-plan vaults are not locked, so the notice leaves them out.
        locked = uiState.vaults.filterNot { it.unlocked }.count { item ->
            key(item.id) { vaults.vault(item.id).state.collectAsState().value.phase } == VaultPhase.LOCKED
        },
    )
}
