package cz.brirevex.whittle.ui.search

import cz.brirevex.whittle.core.sync.vault.VaultNote

/** One vault's notes, available to search. */
data class VaultSearchSource(
    val vaultId: String,
    val vaultName: String?,
    val notes: List<VaultNote>,
)
