package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Subscription snapshot of the account: source/tier/status/active plus the
 * optional period end and billing interval.
 */
@Serializable
data class AccountSubscription(
    val source: PlanSource,
    val tier: PlanTier,
    val status: String,
    val active: Boolean,
    val periodEnd: Instant? = null,
    val yearly: Boolean? = null,
)
