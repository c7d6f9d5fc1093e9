package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vault delete: derive the key pair from the password and the recipient's KDF parameters. */
private suspend fun (suspend (CoroutineScope) -> VaultKeyPair).invoke(
    password: String,
    recipient: VaultRecipientDto,
) = withContext(Dispatchers.Default) {
    // Throws NullPointerException when this recipient has no KDF parameters, so derivation never
    // runs without them.
    val kdf = recipient.kdf!!
    VaultCrypto.passwordKeyPair(password, kdf)
}
