package cz.brirevex.whittle.core.storage

/**
 * Persistovaný stav vaultu: identifikátor, poslední verze, stav jako JSON, jméno
 * a příznak nedokončeného párování.
 */
data class VaultState(
    val vaultId: String,
    val lastVersion: Long,
    val stateJson: String?,
    val name: String?,
    val pairingPending: Long,
)
