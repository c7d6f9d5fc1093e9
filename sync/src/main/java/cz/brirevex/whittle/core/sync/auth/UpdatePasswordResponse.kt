/*
 * Holds the new tokens, expiry text and user id decoded from a password-update reply.
 */
package cz.brirevex.whittle.core.sync.auth

import kotlinx.serialization.Serializable

/**
 * A reply without an email still decodes, leaving email null.
 */
@Serializable
internal data class UpdatePasswordResponse(
    val idToken: String,
    val refreshToken: String,
    val expiresIn: String,
    val localId: String,
    val email: String? = null
)
