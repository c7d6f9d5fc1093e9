/*
 * Calls syncNow on the given engine and suspends until it returns.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.SyncEngine

internal suspend fun runSyncNow(syncEngine: SyncEngine) {
    syncEngine.syncNow()
}
