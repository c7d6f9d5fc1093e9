package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Recipient trezoru. Pole `id`, `kind` a `publicKey` jsou povinná,
 * ostatní pole jsou volitelná a výchozí hodnota je `null`.
 */
@Serializable
data class VaultRecipientDto(
    val id: String,
    val kind: VaultRecipientKind,
    val publicKey: String,
    val kdf: VaultKdfParams? = null,
    val wrap: String? = null,
    val keyVersion: Int? = null,
    val deviceName: String? = null,
    val platform: String? = null,
    val updatedAt: String? = null,
)
