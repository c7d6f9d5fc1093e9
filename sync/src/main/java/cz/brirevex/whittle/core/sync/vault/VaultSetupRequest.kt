package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Vault set-up body: the recipients plus an optional controlKey and nameBlob.
 */
@Serializable
data class VaultSetupRequest(
    val recipients: List<VaultRecipientUpsert>,
    val controlKey: String? = null,
    val nameBlob: String? = null,
)
