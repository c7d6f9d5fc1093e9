package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

/**
 * Error envelope shape.
 */
@Serializable
data class DeviceErrorResponse(val error: String, val message: String)
