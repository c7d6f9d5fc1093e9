package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.flow.StateFlow

/**
 * Controls the vaults: setup, unlocking, notes, devices and deletion.
 */
interface VaultController {
    val id: String

    val state: StateFlow<VaultUiState>

    suspend fun refresh()

    /**
     * The optional name can be changed later through rename.
     */
    suspend fun setUp(password: String, name: String? = null): String

    suspend fun rename(name: String)

    suspend fun unlockWithPassword(password: String)

    suspend fun unlockWithDevice()

    suspend fun recover(recoveryCode: String, newPassword: String)

    /** Lock the open vault. */
    fun lock()

    /** Note this moment as vault activity. */
    fun touch()

    suspend fun save(
        note: VaultNote,
    ): VaultNote

    /**
     * Takes a single id, unlike deleteVault and deleteOpenVault, which remove a whole vault.
     */
    suspend fun delete(id: String)

    suspend fun changePassword(newPassword: String)

    /** Create a new recovery code for the vault. */
    suspend fun newRecoveryCode(): String

    suspend fun enableDeviceUnlock()

    suspend fun disableDeviceUnlock()

    suspend fun requestPairing(): String

    suspend fun approveDevice(id: String)

    suspend fun removeDevice(id: String)

    /** Delete a vault, authorised by [accountPassword]. */
    suspend fun deleteVault(
        accountPassword: String,
    )

    /** Delete the open vault, optionally authorised by [password]. */
    suspend fun deleteOpenVault(
        password: String?,
    )
}
