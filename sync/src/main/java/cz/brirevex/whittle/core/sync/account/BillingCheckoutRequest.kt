/*
 * Holds the chosen plan tier and a yearly flag as serializable data.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable data class BillingCheckoutRequest(val tier: PlanTier, val yearly: Boolean)
