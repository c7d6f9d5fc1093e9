package cz.brirevex.whittle.core.sync.vault

/**
 * Platform "prove it's you" gate the vault uses to protect an enrolled
 * device's private key.
 */
interface UserPresence {
    /** True when this device can prompt the user. */
    val isAvailable: Boolean

    /** True when a device key can be used right now; stricter than [isAvailable]. */
    val isAvailableNow: Boolean

    /** Prompt the user to confirm presence. Returns true on success, false on
     *  cancel/failure. */
    suspend fun verify(reason: String): Boolean

    /** Human label for the presence check. */
    val name: String
}
