/*
 * Serializable vault item record; a missing blob or deletedAt in the input decodes as null.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class VaultItemDto(
    val id: String,
    val version: Long,
    val keyVersion: Int,
    val blob: String? = null,
    val deletedAt: Instant? = null
)
