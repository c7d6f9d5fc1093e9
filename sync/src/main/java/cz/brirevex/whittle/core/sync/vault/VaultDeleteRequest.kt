package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Signed delete request; [timestamp] and [signature] authenticate the call
 * for the given [keyVersion].
 */
@Serializable
data class VaultDeleteRequest(
    val keyVersion: Int,
    val timestamp: Long,
    val signature: String,
)
