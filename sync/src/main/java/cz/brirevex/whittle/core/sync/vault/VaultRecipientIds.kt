package cz.brirevex.whittle.core.sync.vault

/**
 * Fixed recipient id; its value differs from VAULT_PASSWORD_ID.
 */
const val VAULT_RECOVERY_ID = "recovery"

/** Fixed recipient ids. */
const val VAULT_PASSWORD_ID = "password"
