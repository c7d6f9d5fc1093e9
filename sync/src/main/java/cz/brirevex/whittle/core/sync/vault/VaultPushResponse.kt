/*
 * Serializable reply to a vault push, holding a list of push results.
 */
package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

@Serializable
data class VaultPushResponse(val results: List<VaultPushResult>)
