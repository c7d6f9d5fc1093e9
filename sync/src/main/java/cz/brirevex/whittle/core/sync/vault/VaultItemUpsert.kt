/*
 * Serializable upsert payload; unlike VaultItemDto, its blob is required and it has no deletedAt
 * field.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable data class VaultItemUpsert(val id: String, val baseVersion: Long, val keyVersion: Int, val blob: String)
