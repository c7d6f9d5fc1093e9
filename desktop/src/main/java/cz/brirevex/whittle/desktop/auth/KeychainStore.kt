package cz.brirevex.whittle.desktop.auth

import cz.brirevex.whittle.core.sync.auth.SecretStore

/**
 * Secrets in the **macOS Keychain**.
 *
 * Backed by the `security` command-line tool, so no native binding (JNA) is needed.
 * Values are stored as generic-password items keyed by (service, account).
 */
object KeychainStore : SecretStore {

    /**
     * Every key shares this one service, so within it an item is found by its account, the key,
     * alone.
     */
    private const val SERVICE = "cz.whittle.desktop"

    override fun save(key: String, value: String) {
        // -U = update if the item already exists. A bare -w at the end makes security prompt for
        // the value and its retype, answered on stdin, so the secret stays out of the argument list.
        runCommand(
            "security", "add-generic-password",
            "-a", key,
            "-s", SERVICE,
            "-U",
            "-w",
            input = "$value\n$value\n",
        )
    }

    /**
     * Returns null both when no item exists and when the stored value is blank, because the output
     * is trimmed and then checked for emptiness.
     */
    override fun read(key: String): String? = try {
        runCommandCapturingOutput(
            "security", "find-generic-password",
            "-a", key,
            "-s", SERVICE,
            "-w", // print only the password
        ).trim().ifEmpty { null }
    } catch (e: Exception) {
        null // not found or the command failed
    }

    override fun delete(key: String) {
        try {
            runCommand("security", "delete-generic-password", "-a", key, "-s", SERVICE)
        } catch (e: Exception) {
            // not found → fine
        }
    }

    private fun runCommand(vararg command: String, input: String? = null) {
        val process = ProcessBuilder(*command)
            .redirectErrorStream(true)
            .start()
        input?.let { text -> process.outputStream.bufferedWriter().use { it.write(text) } }
        // A refused or failed write (locked keychain, denied access) must not pass as saved.
        val exit = process.waitFor()
        if (exit != 0) error("Command failed (exit $exit): ${command.first()} ${command[1]}")
    }

    private fun runCommandCapturingOutput(vararg command: String): String {
        val process = ProcessBuilder(*command).start()
        // All output is read before waiting for the exit code.
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        // A non-zero exit, for example when no item exists, throws here, and read turns that into
        // null.
        if (exit != 0) error("Command failed (exit $exit): ${command.joinToString(" ")}")
        return output
    }
}
