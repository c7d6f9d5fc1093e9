/*
 * Finds a name for this computer. On macOS it first asks scutil for the computer name. Otherwise,
 * or if that fails, it tries the COMPUTERNAME and HOSTNAME variables, then the local host name,
 * and returns empty when all fail.
 */
package cz.brirevex.whittle.desktop

import java.net.InetAddress
import java.util.concurrent.TimeUnit

// Jméno počítače pro registraci zařízení; prázdné, když se nedá zjistit.
internal fun computerName(): String {
    // macOS keeps the user-facing name ("Jana's MacBook") apart from the network host name.
    if (System.getProperty("os.name").orEmpty().startsWith("Mac")) {
        runCatching {
            // If scutil is missing or fails to start, runCatching swallows the exception and the
            // environment variables are tried next.
            val process = ProcessBuilder("scutil", "--get", "ComputerName").start()
            val name = process.inputStream.bufferedReader().readText().trim()
            if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0 && name.isNotEmpty()) return name
        }
    }
    System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }?.let { return it }
    System.getenv("HOSTNAME")?.takeIf { it.isNotBlank() }?.let { return it }
    return runCatching { InetAddress.getLocalHost().hostName }.getOrNull().orEmpty()
}
