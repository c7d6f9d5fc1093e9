package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/** Registers this device's public key. */
@Serializable
data class VaultDeviceKeyRequest(
    val publicKey: String,
)
