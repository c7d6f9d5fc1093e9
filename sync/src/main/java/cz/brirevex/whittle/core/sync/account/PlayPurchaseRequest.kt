/*
 * Wraps one purchase token string in a kotlinx-serializable data class for encoding.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class PlayPurchaseRequest(
    val purchaseToken: String,
)
