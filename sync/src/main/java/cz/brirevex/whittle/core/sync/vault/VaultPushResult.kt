package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/** Wire type for one item in a vault push-result. */
@Serializable
data class VaultPushResult(
    val id: String,
    val accepted: Boolean,
    val item: VaultItemDto?,
)
