package cz.brirevex.whittle.core.sync.client

/**
 * Outcome of classifying a channel's policy against the running client
 * version (see [ClientPolicy.evaluate]).
 */
sealed interface ClientVerdict {
    /** Nothing to report. */
    data object Supported : ClientVerdict

    /** A newer build is `latest`. */
    data class UpdateAvailable(val latest: String, val url: String?) : ClientVerdict

    /**
     * The client is no longer supported. [min] is the floor that applies
     * (meaningful for a version gate); [channelEnded] distinguishes the
     * retired channel case where [min] is moot.
     */
    data class Unsupported(val min: String?, val url: String?, val channelEnded: Boolean) : ClientVerdict
}
