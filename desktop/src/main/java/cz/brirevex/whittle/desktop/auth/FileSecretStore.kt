/*
 * Keeps string secrets in one properties file. Every save or delete loads the whole file, changes
 * one key and writes it back through a temporary file, which replaces the old one in a single
 * move. All of this runs under one lock.
 */
package cz.brirevex.whittle.desktop.auth

import cz.brirevex.whittle.core.sync.auth.SecretStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * Secrets in a properties file that only the user can read (POSIX `rw-------`), for desktops
 * without the macOS Keychain. The values are plain text on disk; the file permissions are the
 * only protection.
 *
 * Every change writes a fresh file with those permissions and moves it over the old one, so the
 * file is never readable by others, not even for a moment.
 */
class FileSecretStore(private val file: File) : SecretStore {

    /**
     * Guards each load-change-write, so two threads saving at once cannot both start from the same
     * old file and lose one change. It covers this instance only.
     */
    private val lock = Any()

    override fun save(key: String, value: String) = update { it[key] = value }

    override fun read(key: String): String? = synchronized(lock) { load().getProperty(key) }

    override fun delete(key: String) = update { it.remove(key) }

    private fun update(change: (Properties) -> Unit) {
        synchronized(lock) { write(load().also(change)) }
    }

    private fun write(props: Properties) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp").toPath()
        // A temporary file left by an interrupted write is cleared first, because createFile fails
        // when the file already exists.
        Files.deleteIfExists(tmp)
        try {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(OWNER_ONLY))
        } catch (e: UnsupportedOperationException) {
            // Not a POSIX file system (Windows): the file stays under the user's own profile.
            Files.createFile(tmp)
        }
        Files.newOutputStream(tmp).use { props.store(it, null) }
        Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun load(): Properties = Properties().apply {
        // A missing file reads as empty, so read returns null and the first save starts from
        // nothing.
        if (file.isFile) file.inputStream().use { load(it) }
    }

    private companion object {
        val OWNER_ONLY = PosixFilePermissions.fromString("rw-------")
    }
}
