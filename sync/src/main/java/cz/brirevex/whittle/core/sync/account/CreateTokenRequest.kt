/*
 * Serializable token-creation request whose label may be omitted, defaulting to null.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class CreateTokenRequest(val label: String? = null)
