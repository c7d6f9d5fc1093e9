/*
 * Serializable payload pairing an integer key version with an optional, nullable name blob.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
data class VaultRenameRequest(
    val keyVersion: Int,
    val nameBlob: String?,
)
