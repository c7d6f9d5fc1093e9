/*
 * Serializable result that holds a single integer count in its revoked field.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class RevokeDevicesResponse(val revoked: Int)
