package cz.brirevex.whittle.core.sync.account

import cz.brirevex.whittle.core.sync.SyncDomain
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields without defaults (tier, active, syncDomains, enforced) are required when decoding, while
 * source, until and readOnlyUntil fall back to null when absent.
 */
@Serializable
data class AccountPlan(
    val tier: PlanTier,
    /** Who manages the plan. */
    val source: PlanSource? = null,
    /** When the current period ends. Null when there is no end date. */
    val until: Instant? = null,
    /** Whether the plan is currently entitled. */
    val active: Boolean,
    /** When this account goes read-only. Null = writable. Distinct from [active]. */
    val readOnlyUntil: Instant? = null,
    /** The server's paid-domain set. */
    val syncDomains: List<SyncDomain>,
    /** Whether the server makes access decisions from the plan. */
    val enforced: Boolean,
)
