package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/**
 * Decoding requires initialized, canRead and canWrite; every other property has a default, so
 * input may leave it out and gets that default.
 */
@Serializable
data class VaultState(
    val initialized: Boolean,
    val keyVersion: Int = 0,
    val rotationNeeded: Boolean = false,
    val canRead: Boolean,
    val canWrite: Boolean,
    val recipients: List<VaultRecipientDto> = emptyList(),
    val currentDeviceId: String? = null,
    val nameBlob: String? = null,
)
