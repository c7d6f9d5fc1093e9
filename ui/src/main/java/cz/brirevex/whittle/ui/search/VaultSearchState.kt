package cz.brirevex.whittle.ui.search

/** Searchable vault sources plus the count of locked vaults. */
data class VaultSearchState(
    val sources: List<VaultSearchSource> = emptyList(),
    val locked: Int = 0,
)
