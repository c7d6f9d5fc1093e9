package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response of the secure token endpoint, whose keys are snake_case. */
@Serializable
internal data class RefreshResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("id_token") val idToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: String,
)
