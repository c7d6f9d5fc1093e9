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

/** Header carrying the client identity. */
const val CLIENT_HEADER: String = "X-Whittle-Client"

/** Header carrying the channel's minimum version. */
const val MIN_VERSION_HEADER: String = "X-Whittle-Min-Version"

/** Header carrying the channel's update url. */
const val UPDATE_URL_HEADER: String = "X-Whittle-Update-Url"

/** Header distinguishing a retired channel from a version floor. */
const val CHANNEL_ENDED_HEADER: String = "X-Whittle-Channel-Ended"

/**
 * Compares dotted versions numerically part-by-part: `compareVersions("1.4.10",
 * "1.4.9") > 0` (lexicographic compare gets this wrong). Missing parts count as
 * 0 (`"1.6" == "1.6.0"`); non-numeric parts count as 0.
 */
fun compareVersions(a: String, b: String): Int {
    // Only leading digits count: "2-beta" gives 2, "rc1" gives 0, an empty string gives 0, and a
    // digit run too large for Int also gives 0.
    fun parts(v: String) = v.trim().split('.').map { p ->
        p.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0
    }
    val pa = parts(a)
    val pb = parts(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // The first differing part decides; later parts are never looked at.
        if (x != y) return x.compareTo(y)
    }
    return 0
}
