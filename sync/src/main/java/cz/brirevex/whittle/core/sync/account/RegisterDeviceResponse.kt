/*
 * Holds a device id and device token that kotlinx.serialization maps to and from fields of the
 * same names.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceResponse(val id: String, val deviceToken: String)
