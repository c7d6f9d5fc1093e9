package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * One vault entry as sent by the server. [nameBlob] is optional and
 * defaults to null when absent.
 */
@Serializable
data class VaultSummaryDto(
    val id: String,
    val keyVersion: Int,
    val nameBlob: String? = null,
    val createdAt: String,
)
