package cz.brirevex.whittle.core.sync.vault

/**
 * Fixed vault id; its value differs from VAULT_PASSWORD_ID.
 */
const val VAULT_RECOVERY_ID = "recovery"

/** Fixed vault ids. */
const val VAULT_PASSWORD_ID = "password"
