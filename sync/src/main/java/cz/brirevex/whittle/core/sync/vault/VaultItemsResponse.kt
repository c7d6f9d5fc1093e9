/*
 * Serializable response pairing a list of vault items with the latest version number and key
 * version.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
public data class VaultItemsResponse(val latestVersion: Long, val keyVersion: Int, val items: List<VaultItemDto>)
