package cz.brirevex.whittle.core.sync.vault

import kotlinx.serialization.Serializable

/** Body hlášky Vault endpointů. `error` je strojový kód ([VaultErrors]). */
@Serializable
data class VaultErrorResponse(
    val error: String,
    val message: String,
)
