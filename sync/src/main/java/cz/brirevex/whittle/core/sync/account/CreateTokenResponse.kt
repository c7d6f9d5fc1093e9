/*
 * Serializable response holding one required token string; decoding fails when it is absent.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class CreateTokenResponse(val token: String)
