package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** A beta round: name, when it ends, whether it is closed or still open for requests. */
@Serializable
data class BetaRoundInfo(
    val name: String,
    val endsAt: Instant,
    val closed: Boolean,
    val openForRequests: Boolean,
)
