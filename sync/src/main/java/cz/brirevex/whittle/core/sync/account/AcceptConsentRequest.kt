package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/** Přijetí podmínek v dané verzi. */
@Serializable
data class AcceptConsentRequest(val termsVersion: String)
