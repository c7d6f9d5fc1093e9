package cz.brirevex.whittle.core.sync.vault

/**
 * The device's key pair store used by the vault.
 */
interface VaultDeviceKeys {
    /** True where using the key needs the user to be present. */
    val requiresUserPresence: Boolean

    /** Name of the presence check, or null when there is none. */
    val presenceName: String?
        get() = null

    /** The public key, or null when none exists. */
    fun publicKey(): ByteArray?

    /** Creates the key pair and returns it. */
    suspend fun create(): VaultKeyPair

    /** Loads the stored key pair, or null when it can't be loaded. */
    suspend fun load(): VaultKeyPair?

    /** Drops the stored key pair. */
    fun clear()
}
