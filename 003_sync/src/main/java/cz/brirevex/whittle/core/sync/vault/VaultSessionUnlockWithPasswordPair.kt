package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Unlock-with-password: derive the key pair from the password and the recipient's
 *  KDF parameters. */
private suspend fun (suspend (CoroutineScope) -> VaultKeyPair).invoke(
    password: String,
    recipient: VaultRecipientDto,
) = withContext(Dispatchers.Default) {
    // A recipient whose kdf is null throws NullPointerException here, before any key derivation
    // starts.
    val kdf = recipient.kdf!!
    VaultCrypto.passwordKeyPair(password, kdf)
}
