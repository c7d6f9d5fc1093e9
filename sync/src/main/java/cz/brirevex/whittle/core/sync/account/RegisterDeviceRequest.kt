/*
 * Bundles device id, name and platform strings into one kotlinx-serializable class.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    val deviceId: String,
    val name: String,
    val platform: String,
)
