/*
 * A kotlinx-serializable wrapper around a single url string.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class BillingLinkResponse(
    val url: String,
)
