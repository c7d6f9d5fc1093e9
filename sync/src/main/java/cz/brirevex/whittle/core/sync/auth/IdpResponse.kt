package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

/** Response of accounts:signInWithIdp; Firebase omits keys it has no value for. */
@Serializable
internal data class IdpResponse(
    val needConfirmation: Boolean? = null,
    val email: String? = null,
    val idToken: String? = null,
    val errorMessage: String? = null,
    val localId: String? = null,
    val refreshToken: String? = null,
    val expiresIn: String? = null,
)
