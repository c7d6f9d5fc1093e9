package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Set-up: derive the key pair from the password. */
private suspend fun (suspend (CoroutineScope) -> VaultKeyPair).invoke(
    password: String,
    kdf: VaultKdfParams,
) = withContext(Dispatchers.Default) { VaultCrypto.passwordKeyPair(password, kdf) }
