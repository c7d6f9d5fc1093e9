package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.sync.SyncEngine
import cz.brirevex.whittle.core.sync.vault.VaultHub

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay

/** Pause between two sync passes. */
private val syncInterval: Duration = 1.minutes

// Runs the sync loop for as long as the coroutine scope lives: the sync engine pass and
// the vault pass, then sleeps the [syncInterval].
internal suspend fun runSyncLoop(
    syncEngine: SyncEngine,
    vaultHub: VaultHub,
) {
    // Never returns by itself; it stops only when the calling coroutine is cancelled, which delay
    // observes.
    while (true) {
        syncEngine.syncNow()
        vaultHub.syncInBackground()
        delay(syncInterval)
    }
}
