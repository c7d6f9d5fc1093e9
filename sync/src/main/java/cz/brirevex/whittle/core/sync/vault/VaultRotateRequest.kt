/*
 * Serializable payload bundling a source key version, recipient and item upsert lists, and a
 * device id.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
data class VaultRotateRequest(
    val fromKeyVersion: Int,
    val recipients: List<VaultRecipientUpsert>,
    val items: List<VaultItemUpsert>,
    val deviceId: String,
    val controlKey: String? = null,
    val nameBlob: String? = null,
)
