/*
 * Reads, writes, deletes and lists files by path string; the factory returns a file-backed store
 * whose root comes from a function, not a fixed File.
 */
package cz.brirevex.whittle.core.storage

import java.io.File
import kotlin.time.Instant

interface VaultFileStore {

  /**
   * Nullable return can report no content apart from an empty string.
   */
  fun read(path: String): String?

  fun write(path: String, content: String)

  fun delete(path: String)

  fun exists(path: String): Boolean

  fun lastModified(path: String): Instant?

  fun listAllMarkdownFiles(): List<String>
}

/**
 * File-backed [VaultFileStore] rooted at the given vault directory.
 */
fun VaultFileStore(vaultRoot: () -> File): VaultFileStore = FileVaultFileStore(vaultRoot)
