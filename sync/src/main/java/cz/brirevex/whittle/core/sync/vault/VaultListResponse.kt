package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Vault list response. The caller's read/write capabilities are carried alongside the
 * vault summaries.
 */
@Serializable
data class VaultListResponse(
    val vaults: List<VaultSummaryDto>,
    val canRead: Boolean,
    val canWrite: Boolean,
)
