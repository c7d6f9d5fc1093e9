package cz.brirevex.whittle.core.sync.vault

import cz.brirevex.whittle.core.sync.auth.SecretStore

/**
 * [VaultDeviceKeys] that persists the device key pair's seed through the
 * app's [SecretStore], optionally gated by a [UserPresence] check.
 *
 * @param secretStore where the 32-byte seed is persisted.
 * @param storageKey  the storage key; one per vault so multiple vaults coexist.
 * @param presence    presence gate, or null when the platform has none.
 * @param reason      text passed to the presence prompt.
 */
class SecretStoreVaultDeviceKeys(
    private val secretStore: SecretStore,
    private val storageKey: String = "whittle-vault-device-key",
    private val presence: UserPresence? = null,
    private val reason: String = "Whittle Vault",
) : VaultDeviceKeys {

    /**
     * With loaded, this separates "not read yet" from "read, no key", so a missing seed is not
     * re-read on every call.
     */
    private var cached: VaultKeyPair? = null
    private var loaded = false

    /** True when the presence gate can be used right now. */
    override val requiresUserPresence: Boolean get() = presence?.isAvailableNow ?: false

    override val presenceName: String? get() = presence?.takeIf { it.isAvailableNow }?.name

    private suspend fun confirmPresence() {
        // Uses isAvailable, not isAvailableNow; with no usable gate the check is skipped and the
        // key is returned.
        val p = presence?.takeIf { it.isAvailable } ?: return
        if (!p.verify(reason)) {
            throw VaultFailure(VaultFailureReason.CANCELLED, "${p.name} not confirmed")
        }
    }

    override fun publicKey(): ByteArray? = read()?.publicKey

    override suspend fun create(): VaultKeyPair {
        // Presence is confirmed before any key is generated or stored.
        confirmPresence()
        val kp = VaultCrypto.generateKeyPair()
        secretStore.save(storageKey, VaultCrypto.encode(kp.privateKey))
        cached = kp
        loaded = true
        return kp
    }

    override suspend fun load(): VaultKeyPair? {
        // No prompt when no key is stored.
        val kp = read() ?: return null
        confirmPresence()
        return kp
    }

    override fun clear() {
        secretStore.delete(storageKey)
        cached = null
        // Later reads return null without touching the store.
        loaded = true
    }

    private fun read(): VaultKeyPair? {
        if (!loaded) {
            // An undecodable or non-32-byte value counts as no key and stays cached as null until
            // create.
            cached = secretStore.read(storageKey)
                ?.let { runCatching { VaultCrypto.decode(it) }.getOrNull() }
                ?.takeIf { it.size == VaultCrypto.KEY_BYTES }
                ?.let { VaultCrypto.keyPairFromSeed(it) }
            loaded = true
        }
        return cached
    }
}
