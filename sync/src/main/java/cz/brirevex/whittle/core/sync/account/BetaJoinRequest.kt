package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/** Request to join the beta, with an optional note and platform. */
@Serializable
data class BetaJoinRequest(
    val note: String? = null,
    val platform: String? = null,
)
