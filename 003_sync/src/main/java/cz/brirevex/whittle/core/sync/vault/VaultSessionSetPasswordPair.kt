package cz.brirevex.whittle.core.sync.vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Change password: derive the key pair for the new password. */
private suspend fun (suspend (CoroutineScope) -> VaultKeyPair).invoke(
    newPassword: String,
    kdf: VaultKdfParams,
) = withContext(Dispatchers.Default) { VaultCrypto.passwordKeyPair(newPassword, kdf) }
