package cz.brirevex.whittle.core.sync

import java.net.UnknownHostException

/**
 * Distinguishes DNS failure ([UnknownHostException]) from everything else.
 */
fun classifySyncError(e: Throwable): SyncStatus =
    if (e is UnknownHostException) SyncStatus.NO_NETWORK else SyncStatus.SERVER_UNREACHABLE
