@file:JvmName("VaultFileStoreKt")

package cz.brirevex.whittle.core.storage

import java.io.File

/**
 * File-backed [VaultFileStore] rooted at the given vault directory.
 */
fun VaultFileStore(vaultRoot: () -> File): VaultFileStore = FileVaultFileStore(vaultRoot)
