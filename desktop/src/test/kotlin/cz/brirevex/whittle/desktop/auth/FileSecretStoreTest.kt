/*
 * Exercises FileSecretStore as a key-value file that outlives the instance that wrote it. A second
 * instance on the same path reads the last saved values, and deletes made through it are seen by
 * the first instance. On POSIX file systems the file must end up readable and writable by its
 * owner only.
 */
package cz.brirevex.whittle.desktop.auth

import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FileSecretStoreTest {

    @Test
    fun `keeps secrets across instances in an owner-only file`() {
        // The nested directory does not exist yet, so the store has to create parent directories
        // itself.
        val file = createTempDirectory("secrets").resolve("nested/secrets.properties").toFile()
        val store = FileSecretStore(file)
        assertNull(store.read("firebase-refresh-token"))

        store.save("firebase-refresh-token", "rt-1")
        store.save("firebase-email", "a@example.test")
        store.save("firebase-refresh-token", "rt-2")
        val reopened = FileSecretStore(file)
        assertEquals("rt-2", reopened.read("firebase-refresh-token"))
        assertEquals("a@example.test", reopened.read("firebase-email"))

        reopened.delete("firebase-refresh-token")
        reopened.delete("never-saved")
        // The first instance sees the second one's delete, so reads go to the file rather than to
        // what this instance saved earlier.
        assertNull(store.read("firebase-refresh-token"))
        assertEquals("a@example.test", store.read("firebase-email"))

        if ("posix" in file.toPath().fileSystem.supportedFileAttributeViews()) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))
        }
    }
}
