package cz.brirevex.whittle.core.sync.vault

/** A local unwrap, decrypt or decode failed (wrong password or recovery code, corrupt data). */
class VaultCryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
