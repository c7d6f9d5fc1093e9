package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * One recipient row of a [VaultRecipientsRequest].
 *
 * `id` is the row's key. `wrap` is the wrapping envelope; `kdf` carries the KDF params, if any.
 */
@Serializable
data class VaultRecipientUpsert(
    val id: String,
    val kind: VaultRecipientKind,
    val publicKey: String,
    val wrap: String,
    val kdf: VaultKdfParams? = null,
)
