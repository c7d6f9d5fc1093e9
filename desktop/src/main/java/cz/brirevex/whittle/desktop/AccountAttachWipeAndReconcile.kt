/*
 * Works as a suspending no-argument function, so a caller can run an instance directly; the
 * constructor holds everything both steps need, which is why invoke takes no arguments.
 */
package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.VaultReconciler
import cz.brirevex.whittle.core.storage.WhittleDatabase
import cz.brirevex.whittle.core.sync.vault.VaultHub

/** Wipes local data, then runs a full vault reconcile. */
internal class AccountAttachWipeAndReconcile(
    private val vaultReconciler: VaultReconciler,
    private val database: WhittleDatabase,
    private val vaultHub: VaultHub,
    private val usesDefaultVault: Boolean,
    private val vaultPath: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Runs before the reconcile; if it throws, reconcileFull is never called.
        wipeLocalData(
            database = database,
            vaultHub = vaultHub,
            usesDefaultVault = usesDefaultVault,
            vaultPath = vaultPath,
        )
        vaultReconciler.reconcileFull()
    }
}
