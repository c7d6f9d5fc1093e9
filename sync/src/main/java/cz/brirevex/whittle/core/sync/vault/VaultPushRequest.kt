/*
 * Serializable payload for pushing one device's vault changes.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so a push may carry only upserts or only deletes.
 */
@Serializable
data class VaultPushRequest(
    val deviceId: String,
    val upserts: List<VaultItemUpsert> = emptyList(),
    val deletes: List<VaultItemDelete> = emptyList(),
)
