package cz.brirevex.whittle.core.sync.vault

/**
 * Typovaná chyba Vault flow pro UI. Nese [reason], aby ViewModel mohl přeložit na lokalizovaný text.
 */
class VaultFailure(
    val reason: VaultFailureReason,
    message: String = reason.name,
    cause: Throwable? = null,
) : Exception(message, cause)
