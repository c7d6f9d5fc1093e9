/*
 * Serializable request body that pairs an ID token with a new password.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdatePasswordRequest(
    val idToken: String,
    val password: String,
    val returnSecureToken: Boolean
)
