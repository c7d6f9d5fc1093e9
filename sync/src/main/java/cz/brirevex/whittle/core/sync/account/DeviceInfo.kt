/*
 * Holds one device's kotlinx-serializable details, with timestamps kept as strings, lastSeenAt
 * optional and current false by default.
 */
package cz.brirevex.whittle.core.sync.account

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    val createdAt: String,
    val lastSeenAt: String? = null,
    val current: Boolean = false,
)
