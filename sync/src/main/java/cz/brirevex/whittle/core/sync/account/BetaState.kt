package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/** Where a user stands in the beta. */
@Serializable
enum class BetaState { NONE, REQUESTED, APPROVED, DECLINED, INTERESTED }
