package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/**
 * Consent acceptance status. [termsVersion] and [acceptedAt] are both nullable.
 */
@Serializable
data class ConsentStatus(
    val termsVersion: String? = null,
    val acceptedAt: String? = null,
)
