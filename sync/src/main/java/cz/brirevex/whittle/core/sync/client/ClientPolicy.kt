package cz.brirevex.whittle.core.sync.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Wire shape of the client policy, and the single decision point deciding how a
 * channel's policy maps onto a [ClientVerdict].
 */
@Serializable
data class ClientPolicy(
    /** Whether requests must carry the client identity header. */
    val requireClientHeader: Boolean = false,

    /** platform → channel → policy. */
    val clients: Map<String, Map<String, ChannelPolicy>> = emptyMap(),
) {
    /** The policy for [client]'s channel, or null when it isn't configured. */
    fun channel(client: ClientInfo): ChannelPolicy? = clients[client.platform]?.get(client.channel)

    /**
     * Derives the verdict for [client] from its channel policy. First match wins:
     *  1. channel absent from the map → Supported,
     *  2. `ended` → Unsupported(channelEnded),
     *  3. `client.version < min` → Unsupported(min),
     *  4. `latest` newer than the running version → UpdateAvailable,
     *  5. otherwise → Supported.
     */
    fun evaluate(client: ClientInfo, isWindows: Boolean = false): ClientVerdict {
        val policy = channel(client) ?: return ClientVerdict.Supported
        val url = policy.downloadUrl(isWindows)
        // Checked before min, so a retired channel reports channelEnded even when the version is
        // also below the floor.
        if (policy.ended) return ClientVerdict.Unsupported(min = null, url = url, channelEnded = true)
        policy.min?.let { min ->
            if (compareVersions(client.version, min) < 0) {
                // The floor is inclusive: a client exactly at min passes, e.g. min 1.4 lets 1.4.0
                // through.
                return ClientVerdict.Unsupported(min = min, url = url, channelEnded = false)
            }
        }
        policy.latest?.let { latest ->
            if (compareVersions(latest, client.version) > 0) {
                // Strictly newer only: latest 1.4.9 against a running 1.4.10 gives Supported.
                return ClientVerdict.UpdateAvailable(latest = latest, url = url)
            }
        }
        return ClientVerdict.Supported
    }

    companion object {
        /**
         * Extra server fields are ignored; absent fields take their defaults.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Null on malformed/unexpected bodies. */
        fun parse(text: String): ClientPolicy? =
            runCatching { json.decodeFromString<ClientPolicy>(text) }.getOrNull()
    }
}
