package cz.brirevex.whittle.core.storage

import java.io.File
import kotlin.time.Instant

/**
 * A [VaultFileStore] backed by an ordinary directory on the local filesystem.
 *
 * The vault root is supplied via [vaultRoot] and re-resolved on every call.
 *
 * All paths are treated as **relative** note paths; a blank, absolute, or path-traversing value is
 * rejected, so nothing can read or write outside the vault. Writes create missing parent
 * directories.
 *
 * [listAllMarkdownFiles] walks every `.md` file under the vault root on disk.
 */
class FileVaultFileStore(private val vaultRoot: () -> File) : VaultFileStore {

    override fun read(path: String): String? {
        val file = resolve(path) ?: return null
        // A directory at this path reads as null, the same as a missing file.
        return if (file.isFile) file.readText() else null
    }

    override fun write(path: String, content: String) {
        // Unlike read and delete, an invalid path throws IllegalStateException here instead of
        // being ignored.
        val file = resolve(path) ?: error("Invalid note path: $path")
        file.parentFile?.mkdirs()
        file.writeText(content)
    }

    override fun delete(path: String) {
        // The Boolean result is ignored, so a missing file or rejected path is a silent no-op.
        resolve(path)?.delete()
    }

    override fun exists(path: String): Boolean = resolve(path)?.isFile ?: false

    override fun lastModified(path: String): Instant? {
        val file = resolve(path) ?: return null
        return if (file.isFile) Instant.fromEpochMilliseconds(file.lastModified()) else null
    }

    override fun listAllMarkdownFiles(): List<String> {
        // Root is resolved once so the walk and relativeTo use the same directory.
        val root = vaultRoot.invoke()
        if (!root.isDirectory) return emptyList()
        return root.walkTopDown()
            .filter { it.isFile && it.extension.equals("md", ignoreCase = true) }
            .map { it.relativeTo(root).path.replace(File.separatorChar, '/') }
            .toList()
    }

    /** A note path must be vault-relative and must not escape the vault root. Returns the resolved file, or null when invalid. */
    private fun resolve(path: String): File? {
        if (path.isBlank()) return null
        if (File(path).isAbsolute) return null
        // Splits on both separators so ".." is caught in either form; names like "a..b" still
        // pass.
        if (path.split('/', '\\').any { it == ".." }) return null
        return File(vaultRoot.invoke(), path)
    }
}
