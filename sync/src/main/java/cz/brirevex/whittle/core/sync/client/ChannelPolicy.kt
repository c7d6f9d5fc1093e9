package cz.brirevex.whittle.core.sync.client

import kotlinx.serialization.Serializable

/**
 * Serialized release-channel policy: latest and minimum versions, download URLs and whether
 * the channel has ended.
 */
@Serializable
data class ChannelPolicy(
    val latest: String? = null,
    val min: String? = null,
    val url: String? = null,
    val macos: String? = null,
    val windows: String? = null,
    val ended: Boolean = false,
) {
    /**
     * Picks the download URL: the matching per-OS field if set, otherwise the generic `url`,
     * otherwise null.
     */
    fun downloadUrl(isWindows: Boolean): String? {
        // Any non-Windows client reads the macos field, so the windows field never applies to it.
        val platformUrl = if (isWindows) windows else macos
        // Only null falls back to url; an empty per-OS string is returned as is.
        return platformUrl ?: url
    }
}
