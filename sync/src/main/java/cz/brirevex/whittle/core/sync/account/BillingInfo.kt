/*
 * A kotlinx-serializable billing record with the paddle and play flags and a list of
 * subscriptions.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class BillingInfo(
    val paddle: Boolean,
    val play: Boolean,
    val subscriptions: List<AccountSubscription>,
)
