package cz.brirevex.whittle.core.sync.vault

/**
 * Strojové kódy chyb z backendu (pole `error` v [VaultErrorResponse]).
 *
 * Musí přesně odpovídat backendu, jinak neshoda klienta a serveru.
 */
object VaultErrors {
    /** Účet ještě nemá trezor. */
    const val NOT_INITIALIZED = "vault_not_initialized"

    /** Trezor už existuje. */
    const val ALREADY_INITIALIZED = "vault_already_initialized"

    /** Verze klíče se se serverem neshoduje. */
    const val KEY_VERSION = "vault_key_version"

    /** Omezení plánu. */
    const val PLAN = "vault_plan"

    /** Nevalidní request. */
    const val INVALID = "vault_invalid"

    /** Chybí zařízení. */
    const val NO_DEVICE = "vault_no_device"
}
