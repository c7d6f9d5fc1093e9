package cz.brirevex.whittle.desktop

import cz.brirevex.whittle.core.storage.VaultReconciler

/** Reconciles the single vault file at [path]. */
suspend fun reconcileVaultPath(vaultReconciler: VaultReconciler, path: String) {
    // The path passes through unchanged; failures from reconcileOne propagate to the caller.
    vaultReconciler.reconcileOne(path)
}
