package cz.brirevex.whittle.core.sync

/**
 * Why the last sync attempt did or didn't succeed.
 */
enum class SyncStatus {
    /** Last sync succeeded. */
    OK,
    /** DNS lookup failed. */
    NO_NETWORK,
    /** Any other failure to reach the server. */
    SERVER_UNREACHABLE,
    /** The account's plan is inactive. */
    PLAN_INACTIVE,
}
