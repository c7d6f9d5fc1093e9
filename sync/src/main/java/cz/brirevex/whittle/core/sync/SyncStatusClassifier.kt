package cz.brirevex.whittle.core.sync

import java.io.IOException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

/**
 * Distinguishes DNS failure ([UnknownHostException]) from everything else.
 */
fun classifySyncError(e: Throwable): SyncStatus =
    if (e is UnknownHostException) SyncStatus.NO_NETWORK else SyncStatus.SERVER_UNREACHABLE

/**
 * Whether [e] is a network failure for [classifySyncError] to sort: an I/O failure, or the
 * unresolved address the CIO engine reports for an unknown host.
 */
internal fun isNetworkFailure(e: Throwable): Boolean = e is IOException || e is UnresolvedAddressException
