package cz.brirevex.whittle.core.sync.account

import kotlin.time.Instant
import kotlinx.serialization.Serializable

// Preview of a plan change: amount due now, credit applied, and the next billing date if known.
@Serializable
data class PlanChangePreview(
    val dueNow: Long,
    val credit: Long,
    val currency: String,
    val nextBilledAt: Instant? = null,
)
