package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Request body carrying a set of [recipients] and the `keyVersion` they share.
 */
@Serializable
data class VaultRecipientsRequest(
    val keyVersion: Int,
    val recipients: List<VaultRecipientUpsert>,
)
