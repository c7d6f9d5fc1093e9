package cz.brirevex.whittle.core.sync.vault

/**
 * Everything the vault screen renders.
 */
data class VaultUiState(
    val phase: VaultPhase = VaultPhase.LOADING,
    val notes: List<VaultNote> = emptyList(),
    val canWrite: Boolean = false,
    val deviceUnlockAvailable: Boolean = false,
    val deviceUnlockIsBiometric: Boolean = false,
    val deviceUnlockName: String? = null,
    val accountUsesPassword: Boolean = true,
    val ownPairingCode: String? = null,
    val devices: List<VaultDevice> = emptyList(),
    val pendingUpload: Boolean = false,
    val keyChanged: Boolean = false,
    val busy: Boolean = false,
    /** The vault's name; null when unknown. */
    val name: String? = null,
)
