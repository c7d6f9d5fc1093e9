package cz.brirevex.whittle.core.sync.vault

/**
 * View-state for the vault list screen.
 *
 * - [phase] — the current loading phase, [VaultsPhase.LOADING] by default.
 * - [vaults] — the items to show.
 * - [canWrite] — whether write actions are available.
 * - [busy] — whether an operation is in progress.
 */
data class VaultsUiState(
    val phase: VaultsPhase = VaultsPhase.LOADING,
    val vaults: List<VaultListItem> = emptyList(),
    val canWrite: Boolean = false,
    val busy: Boolean = false,
)
